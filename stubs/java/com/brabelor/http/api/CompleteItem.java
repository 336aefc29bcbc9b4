// Stand-in for the offerwall SDK's completed-ad entry CompleteItem. The stand-in service never
// lists one.
package com.brabelor.http.api;

public class CompleteItem {

	public int getAdNo() {
		return 0;
	}

	public String getThumbImg() {
		return null;
	}

	public String getAdSubject() {
		return null;
	}

	public String getFrontPoint() {
		return null;
	}

	public String getDetUrl() {
		return null;
	}
}
