package com.rentanix.adlib.exad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the HTTP result for one ex ad request; viewportMode is passed on to prepareHtml as v.
 */
final class ExAdManager$1 extends Handler {
	private final JSONObject params;
	final ExAdManager manager;
	private final int viewportMode;
	private final String key;

	ExAdManager$1(ExAdManager manager, JSONObject params,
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
						errorCode = dataObj.getInt("interval");

						if (dataObj.isNull("count") || dataObj.getInt("count") != 1) {
							isError = true;
						} else {
							// convert and bgcolor are optional; when they are missing, convert
							// stays false and bgColor stays null without an error.
							boolean convert=false;
							String bgColor = null;

							try {
								String _convert = dataObj.getString("convert");
								if(_convert.equals("Y")) {
									convert = true;
								}
							} catch(Exception e) {
							}

							try {
								bgColor = dataObj.getJSONObject("ad").getString("bgcolor");
							} catch(Exception e) {
							}


							// A missing ad or adm field, or a failure in prepareHtml, is reported
							// as no ad (200), not as a parse error.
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
					LogUtil.getInstance().error(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
					// Any failure outside the inner handlers, including a missing interval, is
					// recorded as 400.
					ExAdManager.markFailed(manager, key, 400);
					if (adListener != null) {
						adListener.onAdFailed(400);
					}

				}
				break;
		}
	}
}
