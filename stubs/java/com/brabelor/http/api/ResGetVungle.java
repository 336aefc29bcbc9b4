// Stand-in for the offerwall SDK's video-ad answer ResGetVungle: ad number and points to earn.
package com.brabelor.http.api;

public class ResGetVungle extends BaseResult {

	public int getAdNo() {
		return 0;
	}

	public int getPointNo() {
		return 0;
	}
}
