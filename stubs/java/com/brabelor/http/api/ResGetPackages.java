// Stand-in for the offerwall SDK's package-check answer ResGetPackages: no packages to check.
package com.brabelor.http.api;

import java.util.ArrayList;
import java.util.List;

public class ResGetPackages extends BaseResult {

	public List<String> getData() {
		return new ArrayList<String>();
	}

	public String getPackageNum() {
		return "0";
	}
}
