// Stand-in for the ad SDK's HttpRequest (ad reports and impressions): no network; every request
// fails at once, told to the handler as what=1 (error), the code its callers read as failure.
package com.rentanix.adlib.util;

import android.os.Handler;

import org.json.JSONObject;

public class HttpRequest {

	public enum Method {
		GET
	}

	public enum HttpMethod2 {
		GET
	}

	private final Handler handler;

	public HttpRequest() {
		this(null);
	}

	public HttpRequest(Handler handler) {
		this.handler = handler;
	}

	public void request(String url, JSONObject params, Method method) {
		fail(url);
	}

	public void request(String url, JSONObject params, HttpMethod2 method) {
		fail(url);
	}

	private void fail(String url) {
		if (handler != null) {
			handler.obtainMessage(1, "no network: " + url).sendToTarget();
		}
	}
}
