// Stand-in for the offerwall SDK's ad list answer ResAdList: no ads, banners or completed ads,
// 0 points saved, no customer-service page.
package com.brabelor.http.api;

import java.util.ArrayList;
import java.util.List;

public class ResAdList extends BaseResult {

	public List<AdItem> getAdList() {
		return new ArrayList<AdItem>();
	}

	public List<BannerItem> getBannerList() {
		return new ArrayList<BannerItem>();
	}

	public List<CompleteItem> getCompleteList() {
		return new ArrayList<CompleteItem>();
	}

	public int getSavePoint() {
		return 0;
	}

	public String getCsUrl() {
		return null;
	}
}
