/*
 * Handles responses for HTML ads. It records the outcome of each request by key in a shared cache
 * and, when an ad arrives, adds default head tags to its markup before passing it to an
 * ExAdListener. ResponseHandler parses the reply, reads the optional convert flag and background
 * color, and runs the ad markup through prepareHtml with the viewport mode it was built with.
 * updateStatus stores status 300 for a connection error, 400 for an unreadable reply, and 200 with
 * the server interval when there is no ad.
 */
package com.rentanix.adlib.exad;

import android.content.Context;

import android.os.Handler;
import android.os.Message;
import com.rentanix.adlib.platform.SdkConstants;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public final class ExAdManager {
	/**
	 * Created lazily by getInstance; because the field is public, other code can also replace it.
	 */
	public static ExAdManager instance = null;
	Context context = null;
	public Hashtable<String, ExAdRequestStatus> adCache = new Hashtable<String, ExAdRequestStatus>();
	public Queue<JSONObject> requestQueue = new LinkedList<JSONObject>();

	public static ExAdManager getInstance() {
		if (instance == null) {
			instance = new ExAdManager();
		}

		return instance;
	}

	// Records the given status without a server-provided interval
	static void markFailed(ExAdManager manager, String key, int status) {
		manager.updateStatus(key, status, -1);
	}

	// Records status 200 with the interval sent by the server
	static void markNoAd(ExAdManager manager, String key, int interval) {
		manager.updateStatus(key, 200, interval);
	}

	/**
	 * Stores a new record on each call: interval only when positive, and networkIndex advanced
	 * cyclically through NETWORK_INTERVAL only for status 300. Exceptions are logged and the
	 * previous entry stays in place.
	 */
	private void updateStatus(String key, int status, int interval) {
		try {
			if (adCache == null) {
				adCache = new Hashtable<String, ExAdRequestStatus>();
			}

			ExAdRequestStatus ars = new ExAdRequestStatus();
			ars.pending = false;
			ars.status = status;
			ars.html = null;
			ars.timestamp = new Date();
			if (interval > 0) {
				ars.interval = interval;
			}

			if (status == 300) {
				ExAdRequestStatus _ars = adCache.get(key);
				if (_ars != null) {
					if (_ars.networkIndex < SdkConstants.NETWORK_INTERVAL.length - 1) {
						ars.networkIndex = _ars.networkIndex + 1;
					} else {
						ars.networkIndex = 0;
					}
				}
			}

			adCache.put(key, ars);
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
		}
	}

	/**
	 * When convert is true the markup is returned unchanged; otherwise it is reparsed and tags are
	 * appended to its head. jsoup builds a head element even when the input has none, so first()
	 * finds one.
	 */
	public final String prepareHtml(String html, boolean convert, int v) {
		if (!convert) {
			Document document = Jsoup.parse( html, "", Parser.htmlParser());

			String cschk = "";

			String charset_meta = "head";
			String charset_select1 = "meta[http-equiv=Content-Type]";
			String charset_select2 = "meta[charset]";
			Elements chckElements1 = document.getElementsByTag(charset_meta).first().select(charset_select1);
			Elements chckElements2 = document.getElementsByTag(charset_meta).first().select(charset_select2);

			// A UTF-8 Content-Type meta is added only when neither form of charset declaration is
			// present.
			if (chckElements1.isEmpty() && chckElements2.isEmpty()) {
				cschk += "<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />";
			}

			// Each cache-related meta is added only if the page lacks it, so tags already in the
			// markup are kept as they are.
			String cc_meta = "meta[http-equiv=Cache-Control]";
			Elements chckElements3 = document.head().select(cc_meta);
			if (chckElements3.isEmpty()) {
				cschk += "<meta http-equiv='Cache-Control' content='no-cache, no-store, must-revalidate'>";
			}

			String p_meta = "meta[http-equiv=Pragma]";
			Elements chckElements4 = document.head().select(p_meta);
			if (chckElements4.isEmpty()) {
				cschk += "<meta http-equiv='Pragma' content='no-cache'>";
			}

			String e_meta = "meta[http-equiv=Expires]";
			Elements chckElements5 = document.head().select(e_meta);
			if (chckElements5.isEmpty()) {
				cschk += "<meta http-equiv='Expires' content='-1'>";
			}

			// v selects the viewport: 1 adds a device-width viewport. 2 also adds a script that
			// zooms the body on load to fit the window, e.g. content 640 px wide in a 320 px
			// window gets zoom 0.5. Any other value adds no viewport.
			if (v == 1) {
				cschk += "<meta name='viewport' content='width=device-width, initial-scale=1'>";
			} else if (v == 2) {
				cschk += "<meta name='viewport' content='width=device-width, initial-scale=1'>";
				cschk += "<script>function customScaleThisScreen() { var contentWidth = document.body.scrollWidth, windowWidth = window.innerWidth, newScale = windowWidth / contentWidth; document.body.style.zoom = newScale; } window.onload=customScaleThisScreen;</script>";
			}

			// The reset style is always appended, removing margins and padding and hiding both
			// scrollbars.
			cschk += "<style> *,body{margin:0;padding:0;} body{text-align:center;overflow-x:hidden; overflow-y:hidden;} </style>";

			// The new tags go at the end of head, after any existing ones, and the whole document
			// is then serialized back to a string.
			document.head().append(cschk);

			LogUtil.getInstance().debug(getClass(), "html:" + document.outerHtml());

			html = document.outerHtml();
		}

		return html;
	}

	static final class ResponseHandler extends Handler {
		private final JSONObject params;
		final ExAdManager manager;
		/**
		 * Passed to prepareHtml as v for every response this handler receives.
		 */
		private final int viewportMode;
		private final String key;

		ResponseHandler(ExAdManager manager, JSONObject params,
				int viewportMode, String key) {
			super();
			this.manager = manager;
			this.params = params;
			this.viewportMode = viewportMode;
			this.key = key;
		}

		@Override
		public final void handleMessage(Message msg) {
			ExAdListener adListener = null;

			try {
				// Without an adListener in params the outcome is still recorded, but no callback
				// runs.
				adListener = (ExAdListener) params.get("adListener");
			} catch (JSONException je) {
				;
			}

			boolean isError = false;
			int errorCode = -1;

			switch(msg.what) {
				case 1:
					LogUtil.getInstance().info( getClass(), "HTTP Connection : Error - " + ( msg.obj!=null?msg.obj.toString():"" ));
					ExAdManager.markFailed(manager, key, 300);

					if (adListener != null) {
						adListener.onAdFailed(300);
					}
					break;
				case 2:
					LogUtil.getInstance().info(getClass(), "HTTP Connection : Success");

					String receivedMessage = (String)msg.obj;

					try {
						JSONObject jsonResponse = new JSONObject(receivedMessage);

						String resultCode = jsonResponse.getString("result");
						if(resultCode.equals("0")) {

							JSONObject dataObj = jsonResponse.getJSONObject("data");
							// Read first so that markNoAd can store it. It stays -1 when result is
							// not "0", and a missing interval throws into the 400 path.
							errorCode = dataObj.getInt("interval");

							if (dataObj.isNull("count") || dataObj.getInt("count") != 1) {
								isError = true;
							} else {
								boolean convert=false;
								String bgColor = null;

								// convert is true only for the exact string "Y"; if the field is
								// missing it stays false, so the markup gets the extra head tags.
								try {
									String _convert = dataObj.getString("convert");
									if(_convert.equals("Y")) {
										convert = true;
									}
								} catch(Exception e) {
								}

								// bgcolor is optional and reaches the listener as null when
								// absent.
								try {
									bgColor = dataObj.getJSONObject("ad").getString("bgcolor");
								} catch(Exception e) {
								}


								// A missing ad or adm field, or a failure inside prepareHtml, sets
								// isError and is reported as 200, not 400.
								try {
									JSONObject adObj = dataObj.getJSONObject("ad");
									String responseStr = adObj.getString("adm");

									String preparedHtml = manager.prepareHtml(responseStr, convert, viewportMode);

									if (adListener != null) {
										adListener.onAdReceived(preparedHtml, bgColor);
									}

								} catch (Exception e) {
									isError = true;
								}

							}
						} else {
							isError = true;
						}

						if (isError) {
							ExAdManager.markNoAd(manager, key, errorCode);
							if (adListener != null) {
								adListener.onAdFailed(200);
							}
						}

					} catch (Exception e) {
						// Unparsable JSON or a missing result or data field ends here as status
						// 400.
						LogUtil.getInstance().error(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
						ExAdManager.markFailed(manager, key, 400);
						if (adListener != null) {
							adListener.onAdFailed(400);
						}

					}
					break;
			}
		}
	}
}
