package com.rentanix.adlib.dynamicad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.ImageLoader2;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the HTTP result for one request key: what 1 is a connection error, what 2 carries the
 * response body as a String.
 */
public final class AdRequestTracker$1 extends Handler {
	private final JSONObject params;
	final AdRequestTracker tracker;
	private final String key;

	public AdRequestTracker$1(AdRequestTracker tracker, JSONObject params, String key) {
		super();
		this.tracker = tracker;
		this.params = params;
		this.key = key;
	}

	@Override
	public final void handleMessage(Message msg) {
		// When adListener is missing from params the error is swallowed and no listener gets
		// called.
		AdlibAdListener adListener = null;
		try {
			adListener = (AdlibAdListener) params.get("adListener");
		} catch (JSONException je) {}
		boolean isError = false;
		int errorCode = -1;
		switch(msg.what) {
		case 1 :
			LogUtil.getInstance().info(getClass(), "HTTP Connection : Error - " + ( msg.obj!=null?msg.obj.toString():"" ));
			// Connection errors are stored as 300, which also advances the network index.
			AdRequestTracker.markFailed(tracker, key, 300);
			if (adListener != null) {
				adListener.onAdFailed(300);
			}
			break;
		case 2 :
			LogUtil.getInstance().info(getClass(), "HTTP Connection : Success");
			String result = (String) msg.obj;
			try {
				JSONObject jsonResponse = new JSONObject(result);
				String resultCode = jsonResponse.getString("result");
				if (resultCode.equals("0")) {
					JSONObject dataObj = jsonResponse.getJSONObject("data");
					// The interval is read before count is checked, so a "no ad" answer still
					// passes on the server's interval.
					errorCode = dataObj.getInt("interval");
					// Exactly one ad is required; a missing count or any other value counts as no
					// ad.
					if (dataObj.isNull("count") || dataObj.getInt("count") != 1) {
						isError = true;
					} else {
						try {
							JSONObject adObj = dataObj.getJSONObject("ad");
							String img = adObj.getString("img");
							
							// The image is loaded before the listener hears of the ad; a missing
							// img field turns this into a no-ad result.
							ImageLoader2.getInstance().loadImage(img, null, tracker.context);
							
							if (adListener != null) {
								adListener.onAdReceived(dataObj);
							}
						} catch (Exception e) {
							isError = true;
						}

					}
				} else {
					isError = true;
				}
				if (isError) {
					AdRequestTracker.markNoAd(tracker, key, errorCode);
					if (adListener != null) {
						adListener.onAdFailed(200);
					}
				}
			} catch (Exception e) {
				LogUtil.getInstance().error(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
				AdRequestTracker.markFailed(tracker, key, 400);
				if (adListener != null) {
					adListener.onAdFailed(400);
				}
			}
		}
	}
}
