// Stand-in for the offerwall SDK's API answer BaseResult: a new one is a successful answer
// (result true, code 0), the only kind the stand-in service gives.
package com.brabelor.http.api;

public class BaseResult {

	public boolean getResult() {
		return true;
	}

	public int getResultCode() {
		return 0;
	}

	public String getResultMesg() {
		return null;
	}
}
