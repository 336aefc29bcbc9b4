/*
 * Keeps the last outcome of each ad request by key and turns server responses into those records
 * and listener callbacks. One shared tracker holds the cache. ResponseHandler gets one message per
 * request: what 1 is a connection error and 2 carries a response body. It parses the body,
 * preloads the ad image and calls the AdlibAdListener stored in the request params. Failures are
 * recorded through updateStatus by markFailed (300 or 400) or markNoAd (200 with the server
 * interval); a received ad records nothing.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;

import android.os.Handler;
import android.os.Message;
import com.rentanix.adlib.platform.ImageLoader2;
import com.rentanix.adlib.platform.SdkConstants;

import com.rentanix.adlib.util.LogUtil;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdRequestTracker {
	/**
	 * Created lazily on the first getInstance call and shared afterwards.
	 */
	private static AdRequestTracker instance = null;
	/**
	 * Not assigned in this class; ResponseHandler passes it to the image loader.
	 */
	public Context context = null;
	public Hashtable<String, AdRequestStatus> adCache = new Hashtable<String, AdRequestStatus>();
	private Queue<JSONObject> requestQueue = new LinkedList<JSONObject>();
	
	public final static AdRequestTracker getInstance() {
		if ( instance == null ) {
			instance = new AdRequestTracker();
		}
		return instance;
	}

	// Records the given status without a server-provided interval
	static void markFailed(AdRequestTracker tracker, String key, int status) {
		tracker.updateStatus(key, status, -1);
	}

	// Records status 200 with the interval sent by the server
	static void markNoAd(AdRequestTracker tracker, String key, int interval) {
		tracker.updateStatus(key, 200, interval);
	}
	
	/**
	 * Each call replaces the entry with a new record, so unset fields, including interval when it
	 * is not positive, take AdRequestStatus defaults instead of carrying over.
	 */
	final void updateStatus(String key, int status, int interval) {
		try {
			if ( adCache == null ) adCache = new Hashtable<String,AdRequestStatus>();
			AdRequestStatus ars = new AdRequestStatus();
			ars.pending = false;
			ars.status = status;
			ars.html = null;
			ars.timestamp = new Date();
			if (interval > 0) {
				ars.interval = interval;
			}
			// On a connection error networkIndex steps through the indices of NETWORK_INTERVAL and
			// wraps, e.g. with length 3 it runs 0, 1, 2, 0. With no earlier entry it keeps its
			// default, and any other status resets it because the record is new.
			if (status == 300) {
				AdRequestStatus _ars = adCache.get(key);
				if (_ars != null) {
					if (_ars.networkIndex < SdkConstants.NETWORK_INTERVAL.length - 1) {
						ars.networkIndex = _ars.networkIndex + 1;
					} else {
						ars.networkIndex = 0;
					}
				}
			}
			adCache.put(key, ars);
		} catch( Exception e ) {}
	}
	

	public static final class ResponseHandler extends Handler {
		private final JSONObject params;
		final AdRequestTracker tracker;
		private final String key;

		public ResponseHandler(AdRequestTracker tracker, JSONObject params, String key) {
			super();
			this.tracker = tracker;
			this.params = params;
			this.key = key;
		}

		@Override
		public final void handleMessage(Message msg) {
			// Without an adListener in params the outcome is still recorded, but no one is
			// notified.
			AdlibAdListener adListener = null;
			try {
				adListener = (AdlibAdListener) params.get("adListener");
			} catch (JSONException je) {}
			boolean isError = false;
			int errorCode = -1;
			// Only what values 1 and 2 are handled; any other message is ignored.
			switch(msg.what) {
			case 1 :
				LogUtil.getInstance().info(getClass(), "HTTP Connection : Error - " + ( msg.obj!=null?msg.obj.toString():"" ));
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
						// Read before the count check so that markNoAd can store the server
						// interval. It stays -1 when result is not "0", and a missing interval
						// throws into the 400 path.
						errorCode = dataObj.getInt("interval");
						if (dataObj.isNull("count") || dataObj.getInt("count") != 1) {
							isError = true;
						} else {
							try {
								JSONObject adObj = dataObj.getJSONObject("ad");
								String img = adObj.getString("img");
							
								// The image is preloaded before the listener hears of the ad; a
								// missing ad or img field sets isError and is reported as 200.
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
					// Malformed JSON or a missing result or data field ends here as status 400.
					LogUtil.getInstance().error(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
					AdRequestTracker.markFailed(tracker, key, 400);
					if (adListener != null) {
						adListener.onAdFailed(400);
					}
				}
			}
		}
	}
}
