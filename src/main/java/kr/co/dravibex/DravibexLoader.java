/*
 * Loads one dravibex ad, attaches its view to the activity's content area, and turns the view's
 * trigger events into actions and tracking reports. loadAd creates a fresh CookieManager2 core,
 * then after 500 ms starts a DravibexViewRequest. parseAdResponse reads that request's JSON into
 * report URLs and rules, starts a DravibexViewLoader and adds it to the container. onTrigger then
 * fires the impression request, runs the duration timer, performs rule actions and sends
 * interaction or expand reports. For virtual ads, a timeout armed on receive or on no-ad reloads
 * the ad, and pause, resume and destroy share adId, dravibexType and the view loader as state.
 */
package kr.co.dravibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibConfig.DravibexType;
import com.rentanix.adlib.CookieManager2;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.platform.ImageLoader2;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Drives one dravibex ad at a time: it loads the ad, attaches its view, relays view events, and
 * sends impression, duration, interaction and expand reports. Calls to removeAdView assume
 * adlibCore was set by loadAd first.
 */
public class DravibexLoader implements ViewOnDravibexListener, DravibexAdListener {

	/**
	 * Set from the constructor's context by a cast, so the context passed in must be an Activity.
	 */
	private Activity activity = null;
	private Context context = null;
	/**
	 * Set to an empty string by destroyAd, which resumeAd checks to skip reloading.
	 */
	String adId = null;
	private AdlibConfig.DravibexType dravibexType = null;
	private DravibexViewRequest viewRequest = null;

	/**
	 * May be null until parseAdResponse finds a container under android.R.id.content and keeps it
	 * for later ads.
	 */
	private FrameLayout adContainer;

	private DravibexAdListener adListener = null;
	private ViewOnDravibexListener callbackListener = null;

	private Handler mediaConfigHandler = null;

	private DravibexViewLoader viewLoader;
	CookieManager2 adlibCore;

	private String impUrl = null;
	private String viewReportUrl = null;
	private String interactionUrl = null;
	private String expandUrl = null;
	private String pkgType = null;

	/**
	 * Counts one-second ticks after the "3" trigger, and is reset for each virtual reload.
	 */
	private int elapsedSeconds = 0;
	/**
	 * Overwritten by the ad's "cg_time" value; when the tick count reaches it, a duration report
	 * is sent.
	 */
	private int maxSeconds = 3;
	private TimerTask interactionTimerTask = null;
	private Timer interactionTimer = null;
	private boolean timerStopped = false;

	/**
	 * Overwritten by "cg_ircnt"; an interaction report is sent only when the summed count equals
	 * this value exactly.
	 */
	private int interactionCountThreshold = 1;
	/**
	 * One slot for each rule index from idx1 to idx10, where rule index n counts into slot n-1.
	 */
	private int[] interactionCounts = new int[10];
	private boolean hasInteraction = false;
	private JSONObject ruleJson = null;
	private String startTime = null;
	private String endTime = null;
	/**
	 * Produces 14-digit timestamps that fill the {START} and {END} placeholders of the view
	 * report.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Set only after the impression GET answers with message 2, and sendReport refuses to send
	 * until then.
	 */
	boolean impressionEnabled = false;
	/**
	 * Set by pauseAd so that the next resumeAd reloads the ad.
	 */
	private boolean resumePending = false;
	/**
	 * Set when a landing page is opened, which makes pauseAd destroy the ad instead of only hiding
	 * it.
	 */
	private boolean intentLaunched = false;

	private boolean vrTestMode = false;
	private boolean adlibTestMode = false;

	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	/**
	 * Receives the timeout message from the Timer thread on this handler's looper, and reloads
	 * only when the current type is still VIRTUAL.
	 */
	private Handler timerHandler = new Handler() {
		public final void handleMessage(Message msg) {
			if(dravibexType != null && dravibexType.equals(AdlibConfig.DravibexType.VIRTUAL)) {
				requestVirtualAd();
			}
		}
	};

	public DravibexLoader(Context context, DravibexAdListener listener) {
		setContext(context);
		adListener = listener;
	}

	public DravibexLoader(Context context, DravibexAdListener listener, FrameLayout container){
		setContext(context);
		adListener = listener;
		adContainer = container;
	}

	private void setContext(Context _context) {
		context = _context;
		activity = (Activity) _context;
	}

	public void setAdListener(DravibexAdListener adListener) {
		this.adListener = adListener;
	}

	public void setMediaConfigHandler (Handler handler) {
		mediaConfigHandler = handler;
	}

	public void setTestMode (boolean testMode) {
		// Stored so that the new core created by a later loadAd gets it as well.
		adlibTestMode = testMode;
		if (adlibCore != null) adlibCore.setAdlibTestMode(testMode);
	}

	public void setVRTestMode(boolean vt) {
		if(vt) vrTestMode = true;
		else vrTestMode = false;
	}

	/**
	 * Any earlier core is destroyed before a new one is made, so each load has its own core and
	 * message handler.
	 */
	public void loadAd (String requestId, DravibexType type, ViewOnDravibexListener listener) {
		if (context == null) return;

		adId = requestId;
		callbackListener = listener;
		dravibexType = type;

		if(adlibCore != null) {
			adlibCore.onDestroy(context);
			adlibCore = null;
		}

		Handler handler = new Handler() {
			public final void handleMessage(Message msg) {

				// Message -1 from the core tears down the ad, and every message, -1 included, is
				// then passed on to the media config handler.
				if (msg.what == -1) {
					destroyAd();
				}

				if (mediaConfigHandler != null) mediaConfigHandler.sendEmptyMessage(msg.what);
			}
		};

		adlibCore = new CookieManager2(adId, handler);
		adlibCore.setAdlibTestMode(adlibTestMode);
		adlibCore.onCreate(context);
		adlibCore.onResume(context);

		// The view request starts 500 ms later and reports back to this object, whose
		// parseAdResponse and listener methods handle the result.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				DravibexViewRequest vr = (adContainer == null) ?
						new DravibexViewRequest(context, DravibexLoader.this) :
							new DravibexViewRequest(context, DravibexLoader.this, adContainer);
						vr.load(type, DravibexLoader.this);
			}
		}, 500);
	}

	public void setRequest(DravibexViewRequest _viewRequest) {
		viewRequest = _viewRequest;
	}

	/**
	 * Cancels any pending timeout first, so only one reload is ever scheduled.
	 */
	private void startTimeout(int maxSecond) {
		cancelTimeout();

		if (timeoutTask == null) {
			timeoutTask = new TimerTask() {
				public final void run() {
					timerHandler.sendEmptyMessage(0);
				}
			};
		}

		// value is in minutes; defaults to 15 when not defined
		int _maxSecond = maxSecond;
		if(_maxSecond <= 0) _maxSecond = 15;

		// Minutes are converted to milliseconds, so a value of 2 gives 2 * 60 * 1000 = 120000 ms,
		// and test mode replaces this with 20000 ms.
		int delay = _maxSecond * 60 * 1000;
		if(vrTestMode) delay = 1000 * 20;

		// A new Timer is needed because cancelTimeout cancels the old one, and a cancelled Timer
		// cannot schedule again.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(timeoutTask, delay);
	}

	private void cancelTimeout() {
		try {
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer.purge();
				timeoutTimer = null;
			}

			// Dropping the task makes startTimeout build a new one, since Java does not allow a
			// TimerTask to be scheduled twice.
			if (timeoutTask != null) {
				timeoutTask = null;
			}
		} catch (Exception e) {e.printStackTrace();}
	}


	protected final void requestVirtualAd() {
		// Stops after destroyAd has cleared state or before loadAd has set up a core.
		if (adId == null || context == null || adlibCore == null) return;

		elapsedSeconds = 0;

		removeAdView();

		// The counts and the interaction flag are reset so that the next ad's reports do not
		// include the previous ad's clicks.
		interactionCounts = new int[10];
		hasInteraction = false;

		DravibexViewRequest vr = (adContainer == null) ? 
				new DravibexViewRequest(context, this) :
					new DravibexViewRequest(context, this, adContainer);
		vr.load(DravibexType.VIRTUAL, this);
	}

	protected final void cancelInteractionTimer() {

		try {
			if (interactionTimer != null) {
				interactionTimer.cancel();
				interactionTimer.purge();
				interactionTimer = null;
			}

			if (interactionTimerTask != null) {
				interactionTimerTask = null;
			}
		} catch (Exception e) {}
	}

	/**
	 * The index string chooses the rule entry "idx" + indexNo, and a missing entry or key leaves
	 * both values null, so nothing is done.
	 */
	private void performAction(String indexNo) {

		String advrts_actn_cd = null;
		String actn_val = null;

		try {
			advrts_actn_cd = ruleJson.getJSONObject("idx" + indexNo).getString("action_no");
			actn_val = ruleJson.getJSONObject("idx" + indexNo).getString("action_value");
		} catch (Exception e) {LogUtil.getInstance().logException(getClass(), e);}

		LogUtil.getInstance().debug(getClass(), "[GI] performAction indexNo : " + indexNo + ", advrts_actn_cd : " + advrts_actn_cd + ", actn_val : " + actn_val);
		if (advrts_actn_cd != null && actn_val != null) {
			if (advrts_actn_cd.equals("01") || advrts_actn_cd.equals("02")){
			}else if (advrts_actn_cd.equals("03")) {
				if (!actn_val.equals("")) {
					// Opens the dialer with the value as a tel: number without placing the call,
					// and the new-task flag is set because the context is used directly.
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actn_val));
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(callIntent);
				}
			} else if (advrts_actn_cd.equals("04")) {
			} else if (advrts_actn_cd.equals("05")) {
				if (!actn_val.equals("")) {

					int appTarget = 0;

					// Maps the ad type to the target code passed to openLandingUrl, for example
					// BANNER gives 5; with a null type the code stays 0 and no page is opened.
					if (dravibexType == DravibexType.ICON_LEFT || dravibexType == DravibexType.ICON_RIGHT) {
						appTarget = 100;
					} else if (dravibexType == DravibexType.BANNER) {
						appTarget = 5;
					} else if (dravibexType == DravibexType.INTERSTITIAL) {
						appTarget = 6;
					} else if (dravibexType == DravibexType.INTRO) {
						appTarget = 7;
					} else if (dravibexType == DravibexType.HOME_SECTION) {
						appTarget = 8;
					} else if (dravibexType == DravibexType.VIRTUAL) {
						appTarget = 9;
					}
					
					if (appTarget != 0) {
						intentLaunched = true;
						
						ImageLoader2.getInstance().openLandingUrl(context, actn_val, adId, 4, appTarget, 3);
					}
				}
			} else if (advrts_actn_cd.equals("06")) {
			} else if (advrts_actn_cd.equals("07")) {
				try {
					// Rule index "3" increments slot 2, and a non-numeric index or one outside 1
					// to 10 throws, which the catch below logs.
					int idx = Integer.parseInt(indexNo) - 1;
					interactionCounts[idx]++;

					int cnt = 0;
					for (int i = 0; i < interactionCounts.length; i++) {
						cnt = cnt + interactionCounts[i];
					}

					if (cnt > 0) {
						hasInteraction = true;
					}
					LogUtil.getInstance().debug(getClass(), "interactionCnt >> " + cnt + ", chkInteractionCnt >>" + interactionCountThreshold);
					// Equality means only one report is sent as the sum passes the threshold: with
					// a threshold of 1, the first click sends it and later clicks do not.
					if (cnt == interactionCountThreshold) sendReport(0, cnt);

				} catch (Exception e) {LogUtil.getInstance().logException(getClass(), e);}
			}
		}
	}

	@Override
	public void onTrigger(int category, String message) {
		LogUtil.getInstance().debug(getClass(), "[GI] onTrigger message : " + message + ", result : " + category);

		// Events that arrive before parseAdResponse has created a view loader are dropped, and
		// they are not passed to the callback either.
		if (viewLoader == null) return;

		if (callbackListener != null) callbackListener.onTrigger(category, message);

		if (category == 100) {

			if (message.equals("1")) {
				// 1x1 invisible view, never attached
				View hiddenView = new View(context);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
				hiddenView.setLayoutParams(params);
				hiddenView.setVisibility(View.INVISIBLE);

			} else if (message.equals("2")) {

			} else if (message.equals("3")) {
				// Message "3" fires the impression GET, whose success unlocks sendReport, and
				// starts the duration timer.
				try {
					if (impUrl != null) {
						HttpRequest rq = new HttpRequest(new Handler() {
							public final void handleMessage(Message msg) {
								if (msg.what == 2) {
									impressionEnabled = true;
								}
							}
						});
						rq.request(impUrl, null, HttpRequest.HttpMethod2.GET);
					}
				} catch (Exception e) {
				}

				
				// The null check keeps a repeated "3" from starting a second timer, and
				// cancelInteractionTimer clears the task so a later ad can start one again.
				if (interactionTimerTask == null) {
					interactionTimerTask = new TimerTask() {
						public final void run() {
							// Each tick is posted to the main looper so that elapsedSeconds and
							// the report run on the main thread; with maxSeconds 3, the report
							// goes out on the third tick, about 3 s after start.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									if (!timerStopped) {
										elapsedSeconds++;
										if (elapsedSeconds == maxSeconds) {
											sendReport(1, elapsedSeconds);
											cancelInteractionTimer();
										}
									}
								}
							});
						}
					};
					interactionTimer = new Timer();
					interactionTimer.schedule(interactionTimerTask, 1000, 1000);
					startTime = dateFormat.format(new Date());
				}
				
			} else if (message.equals("4")) {

			} else if (message.equals("5")) {

			} else if (message.equals("6")) {
				if (viewLoader != null) {
					viewLoader.onPause();
				}
			} else if (message.equals("7")) {
				if (viewLoader != null) {
					viewLoader.onPause();
				}
			} else if (message.equals("8")) {
				// The per-index report is sent only if at least one "07" action was counted.
				if (hasInteraction) {
					sendInteractionReport();
				}

			} else if (message.equals("9")) {
				if (viewLoader != null) {
					viewLoader.onPause();
				}
			} else if (message.equals("11")) {
				
			} else if (message.equals("10")) {
				try {
					if (expandUrl != null) {
						LogUtil.getInstance().debug(getClass(), "[GI] sendReport [expandURL] : " + expandUrl);

						HttpRequest request = new HttpRequest();
						request.request(expandUrl, null, HttpRequest.HttpMethod2.GET);
					}
				} catch (Exception e) {LogUtil.getInstance().logException(getClass(), e);}
			}

		} else if (category == 200) {

			// Any message other than "close" is treated as a rule index for performAction.
			if (!message.equals("close")) {
				performAction(message);
			} else {
				destroyAd();
			}

		} else if (category == 300) {

			if (message.equals("0")) {
				// If dravibexType is null here, for example after destroyAd, this equals call
				// throws.
				if(dravibexType.equals(AdlibConfig.DravibexType.VIRTUAL)) removeAdView();	// simply hide ad view instead of destroy ad when virtual ad.
				else destroyAd();
			}
		}
	}

	/**
	 * Type 0 fills {IRCNT} and type 1 fills {DURATION}; for example, type 1 with value 3 puts "3"
	 * in the duration slot, and any other type fills only the time placeholders.
	 */
	private void sendReport(int _type, int _value) {
		try {
			if (!impressionEnabled) {
				LogUtil.getInstance().error(getClass(), "Failed to send 3D Ad impression.");
				return;
			}

			if (viewReportUrl != null) {
				// The end time is the moment the report is sent, while the start time was taken
				// when the duration timer began.
				endTime = dateFormat.format(new Date());

				String url = viewReportUrl;
				if (startTime != null) {
					url = url.replace("{START}", startTime+"");
				}
				if (endTime != null) {
					url = url.replace("{END}", endTime+"");
				}

				switch (_type) {

				case 0:
					url = url.replace("{IRCNT}", _value+"");
					break;

				case 1:
					url = url.replace("{DURATION}", _value+"");
					break;

				default:
					break;
				}

				if (url != null) {
					LogUtil.getInstance().debug(getClass(), "[GI] sendReport [" + _type + "] : " + url);

					HttpRequest request = new HttpRequest();
					request.request(url, null, HttpRequest.HttpMethod2.GET);
				}
			}
		} catch (Exception e) {LogUtil.getInstance().logException(getClass(), e);}
	}

	private void sendInteractionReport() {
		try {
			if (interactionUrl != null) {
				String url = interactionUrl;
				// Slots 0 to 8 fill {IDX01} to {IDX09} and slot 9 fills {IDX10}, so the padding
				// matches the two-digit placeholder names.
				for (int i = 0; i < interactionCounts.length; i++) {
					if (i < 9) {
						url = url.replace("{IDX0" + (i+1) +"}", interactionCounts[i]+"");
					} else {
						url = url.replace("{IDX" + (i+1) +"}", interactionCounts[i]+"");
					}
				}

				LogUtil.getInstance().debug(getClass(), "[GI] sendReport [transInteractionURL] : " + url);

				HttpRequest request = new HttpRequest();
				request.request(url, null, HttpRequest.HttpMethod2.GET);
			}
		} catch (Exception e) {LogUtil.getInstance().logException(getClass(), e);}
	}

	/**
	 * Returns "0" when the view was attached; any other result, or "1" for a missing engine,
	 * follows a destroyAd, and any exception, including a missing "ad", "imp" or "pak_path", gives
	 * "5".
	 */
	public final String parseAdResponse(Object json) {

		String rlt = null;

		try {
			JSONObject responseJson = (JSONObject) json;
			JSONObject adJson = responseJson.getJSONObject("ad");

			// Optional keys are wrapped one by one, so a missing key keeps the value from the
			// previous ad or the field default instead of failing the parse.
			try {
				maxSeconds = adJson.getInt("cg_time");
			} catch (Exception e) {
			}

			try {
				interactionCountThreshold = adJson.getInt("cg_ircnt");
			} catch (Exception e) {
			}

			impUrl = adJson.getString("imp");
			
			try {
				ruleJson = adJson.getJSONObject("rule");
			} catch (Exception e) {
			}
			
			try {
				viewReportUrl = adJson.getString("view");
			} catch (Exception e) {
			}

			try {
				interactionUrl = adJson.getString("interaction");
			} catch (Exception e) {
			}

			if(!adJson.isNull("expand")) {
				expandUrl = adJson.getString("expand");
			}

			if(!adJson.isNull("pkg_type")) {
				pkgType = adJson.getString("pkg_type");
			}


			int i_version = ImageLoader2.getInstance().engineInfo.getEngineVersion();
			String i_path = ImageLoader2.getInstance().engineInfo.getEnginePath();
			LogUtil.getInstance().debug(getClass(), "i ver >>> " + i_version);
			LogUtil.getInstance().debug(getClass(), "i path >>> " + i_path);
			LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + responseJson.getString("pak_path"));
			// With no installed engine version or path there is nothing to start the contents
			// with, so the ad is dropped.
			if (i_version == 0 || i_path == null || responseJson.getString("pak_path") == null) {
				destroyAd();
				return "1";
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("ENGINE_VERSION", ImageLoader2.getInstance().engineInfo.getEngineVersion()+"");
			params.put("ENGINE_PATH", ImageLoader2.getInstance().engineInfo.getEnginePath());
			params.put("CONTENTS_PATH", responseJson.getString("pak_path"));


			// The view loader is reused across ads until removeAdView clears it.
			if(viewLoader == null) {
				viewLoader = new DravibexViewLoader(context);
				viewLoader.setActivity((Activity) context);
			}
			// A null type throws here and ends up as result "5" through the outer catch.
			switch(dravibexType) {
			case HOME_SECTION:
			case INTERSTITIAL:
				viewLoader.setShowButton(true);
				break;
			default:
				break;
			}

			// BANNER runs as full content type BANNER at BOTTOM, the two icon types pass LEFT or
			// RIGHT, and every other type runs as FULL.
			if (dravibexType == DravibexType.BANNER) {
				viewLoader.contentType = "BANNER";
				viewLoader.contentId = "BOTTOM";
				rlt = viewLoader.start(activity, this, params);
			} else if (dravibexType == DravibexType.ICON_LEFT) {
				rlt = viewLoader.startWithContentType(activity, this, params, "LEFT");
			} else if (dravibexType == DravibexType.ICON_RIGHT) {
				rlt = viewLoader.startWithContentType(activity, this, params, "RIGHT");
			} else {
				viewLoader.contentType = "FULL";
				rlt = viewLoader.start(activity, this, params);
			}
			LogUtil.getInstance().debug(getClass(), "[GI] rlt : " + rlt);


			if (rlt == null || !rlt.equals("0")) {
				destroyAd();
				return rlt;
			}

			if (adContainer == null) {

				ViewGroup v = null;
				ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

				// Takes the first child of the content frame that casts to ViewGroup; children
				// that fail the cast are skipped through the catch.
				for (int i = 0; i < content.getChildCount(); i++) {
					try {
						v = (ViewGroup) content.getChildAt(i);
						break;
					} catch (Exception e) {}
				}

				if (v == null) {
					destroyAd();
					return "5";
				}
				// The parent of that child is the content frame, and it is kept as the container
				// for this and later ads.
				adContainer = (FrameLayout) v.getParent();
			}


			ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			adContainer.addView(viewLoader, params1);
			rlt = "0";
		} catch (Exception e) {
			LogUtil.getInstance().logException(getClass(), e);

			rlt = "5";
		}

		return rlt;
	}

	public void resumeAd() {
		if(viewLoader != null) {
			viewLoader.onResume();
		}

		// After destroyAd, adId is empty and the type is null, so an ad that opened a landing page
		// is not reloaded on resume.
		if (resumePending) {
			if (adId != null && dravibexType != null && !adId.equals("")) {
				loadAd(adId, dravibexType, callbackListener);
			}
			resumePending = false;
		}
	}

	public void pauseAd() {

		if (viewLoader != null) {
			viewLoader.onPause();
		}

		// The id and type are kept when the ad is only hidden, so resumeAd can load it again.
		resumePending = true;
		if(intentLaunched) destroyAd();
		else {
			removeAdView();
			cancelTimeout();
		}
	}

	public void destroyAd() {
		removeAdView();
		cancelTimeout();
		callbackListener = null;
		// Clearing the id and type also stops the virtual timeout handler and the resume reload
		// from loading again.
		adId = "";
		dravibexType = null;
	}

	public void reloadAd() {
		if(viewLoader != null) {
			// Applies the current content type and id to the view loader again without making a
			// new request.
			viewLoader.setContentType(viewLoader.contentType, viewLoader.contentId);
		}
	}

	private void removeAdView() {
		try {
			if (viewLoader != null) {
				// Teardown is posted to the UI thread, and the loader field is cleared inside it,
				// so the inner null check skips a second teardown that was already queued.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (viewLoader != null) {
							if(adContainer != null) adContainer.removeView(viewLoader);
							viewLoader.onPause();
							viewLoader.onDestroy();
							if (viewLoader.contentsView != null) {
								viewLoader.contentsView.release();
								viewLoader.contentsView = null;
							}
							if (viewLoader.tridLoader != null) {
								viewLoader.tridLoader = null;
							}
							if (viewLoader.layout != null) {
								viewLoader.layout.removeAllViews();
								viewLoader.layout = null;
							}
							viewLoader.removeAllViews();
							viewLoader = null;
						}
					}
				});
				
			}
		} catch (Exception e) {}
		// The duration timer and the core are stopped right away, even when the view teardown is
		// still waiting on the UI thread.
		cancelInteractionTimer();

		adlibCore.onDestroy(context);
	}

	@Override
	public void onReceiveAd() {
		if(dravibexType != null && dravibexType.equals(AdlibConfig.DravibexType.VIRTUAL)) {
			// Each virtual ad schedules the next reload after the engine's virtual interval in
			// minutes.
			startTimeout(ImageLoader2.getInstance().engineInfo.getVirtualInterval());
		}
		adListener.onReceiveAd();
	}

	@Override
	public void onFailedToReceiveAd(AdError error) {
		// Only the no-ad and no-pak errors retry a virtual ad later; other errors leave no reload
		// scheduled.
		if(dravibexType != null && dravibexType.equals(AdlibConfig.DravibexType.VIRTUAL)
				&& (error.equals(AdError.NO_AD) || error.equals(AdError.DRAVIBEX_NO_PAK))) {
			startTimeout(ImageLoader2.getInstance().engineInfo.getVirtualInterval());
		}
		adListener.onFailedToReceiveAd(error);
	}
}
