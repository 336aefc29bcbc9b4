// Stand-in for the offerwall SDK's ad entry AdItem: the fields the list shows. The stand-in
// service never lists one.
package com.brabelor.http.api;

public class AdItem {

	public int getAdNo() {
		return 0;
	}

	public int getAgeLimit() {
		return 0;
	}

	/** 0 new or opened, 10 not applied yet. */
	public int getClickCode() {
		return 0;
	}

	public String getAlertMsg() {
		return null;
	}

	public String getDetailUrl() {
		return null;
	}

	public String getThumbImg() {
		return null;
	}

	public String getAdSubject() {
		return null;
	}

	public String getAdAction() {
		return null;
	}

	/** "I" for an install ad. */
	public String getAdActionType() {
		return null;
	}

	/** "#rrggbb". */
	public String getColor() {
		return null;
	}

	public String getFrontPoint() {
		return null;
	}
}
