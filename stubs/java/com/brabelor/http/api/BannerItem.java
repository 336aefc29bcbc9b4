// Stand-in for the offerwall SDK's banner entry BannerItem. The stand-in service never lists one.
package com.brabelor.http.api;

public class BannerItem {

	/** Row of the list the banner goes in. */
	public int getSeq() {
		return 0;
	}

	/** 38 for a video ad. */
	public int getAdType() {
		return 0;
	}

	public String getThumbImg() {
		return null;
	}

	public String getThumbImgOn() {
		return null;
	}

	public String getAdUrl() {
		return null;
	}
}
