/*
 * Shows a dravibex view as an icon ad over an activity and drives its playback, replays and
 * reports. loadAd reads the ad JSON into report URLs, thresholds and the repeat count, loads the
 * view with the engine from ImageLoader2 and attaches it to a parent layout. The view then calls
 * back through onTrigger, which sends the impression, starts a one-second timer for the view-time
 * report, replays or hides the view according to repeatCount and playCount, and hands rule indexes
 * to performAction. close and the hide runnable both tear the view down on the UI thread; only the
 * hide runnable notifies the listener.
 */
package com.rentanix.adlib.platform.icon;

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

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.dravibex.view.ViewDravibex;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.platform.ImageLoader2;
import com.rentanix.adlib.platform.SdkConstants;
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
 * Hosts one dravibex view as an icon ad, replays it up to the repeat count, and sends impression,
 * view-time and interaction reports.
 */
public class AdlibAdIconFrame implements ViewOnDravibexListener {

	FrameLayout parentLayout = null;
	Activity activity = null;
	private Context context = null;
	private AdlibConfig.IconAlign alignment = null;
	private IconListener listener = null;
	private String placementId = null;

	public ViewDravibex dravibexView;
	private String impUrl = null;
	private String viewUrl = null;
	private String interactionUrl = null;
	private String expandUrl = null;
	private String pkgType = null;
	private int elapsedSeconds = 0;
	/**
	 * Seconds of viewing after which the view-time report is sent; loadAd replaces the default 3
	 * with cg_time when that field is present.
	 */
	private int cgTime = 3;
	private TimerTask timerTask = null;
	private Timer timer = null;
	/**
	 * 0 means replay without limit and a positive value caps the plays; event "10" sets it to -1
	 * together with stopped.
	 */
	private int repeatCount = 0;
	private int playCount = 0;
	private boolean stopped = false;
	private boolean paused = false;
	/**
	 * Total interaction count at which the interaction tracking report goes out; taken from
	 * cg_ircnt, default 1.
	 */
	private int interactionThreshold = 1;
	/**
	 * One counter per rule index idx1 to idx10, stored at index minus one.
	 */
	private int[] interactionCounts = new int[10];
	private boolean hasInteraction = false;
	private JSONObject ruleJson = null;
	private String startTime = null;
	private String endTime = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private Handler handler;
	/**
	 * Set only by the impression request's handler; sendTrackingReport drops every report until it
	 * is true.
	 */
	boolean impressionReady = false;

	public AdlibAdIconFrame(Context context, String placementId, AdlibConfig.IconAlign alignment, IconListener listener, FrameLayout layout) {
		this.context = context;
		this.activity = (Activity) context;
		this.placementId = placementId;
		this.alignment = alignment;
		this.listener = listener;
		this.parentLayout = layout;
	}

	/**
	 * Can be called repeatedly because both fields end up null, and clearing timerTask lets the
	 * next "3" event schedule a new timer.
	 */
	final void cancelTimer() {
		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if (timerTask != null) {
				timerTask = null;
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Looks up rule entry "idx" + indexNo in ruleJson; if ruleJson, the entry or either field is
	 * missing, the lookup throws, is logged and no action runs. Code "03" dials actVal, "05"
	 * passes it to ImageLoader2.handleAction and "07" counts an interaction.
	 */
	private void performAction(String indexNo) {
		String advAct = null;
		String actVal = null;

		try {
			advAct = this.ruleJson.getJSONObject("idx" + indexNo).getString("action_no");
			actVal = this.ruleJson.getJSONObject("idx" + indexNo).getString("action_value");
		} catch (Exception ex) {
			LogUtil.getInstance().printException(getClass(), ex);
		}
		LogUtil.getInstance().debug(getClass(), "[GI] performAction indexNo : " + indexNo + ", advrts_actn_cd : " + advAct + ", actn_val : " + actVal);

		if (advAct != null && actVal != null) {
			if (advAct.equals("01")) {

			} else if (advAct.equals("02")) {

			} else if (advAct.equals("03")) {
				if (!actVal.equals("") ) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actVal));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.context.startActivity(intent);
				}
			} else if (advAct.equals("04")) {

			} else if (advAct.equals("05")) {
				if (!actVal.equals("")) {
					ImageLoader2.getInstance().handleAction(this.context, actVal, this.placementId, 4, 100, 3);
				}
			} else if (advAct.equals("06")) {

			} else if (advAct.equals("07")) {
				try {
					// indexNo must parse to 1..10; a non-number or an index out of range throws,
					// is logged below and counts nothing.
					int vl = Integer.parseInt(indexNo);
					this.interactionCounts[vl - 1] += 1;
					int v_cnt = 0;
					for (int i = 0; i < this.interactionCounts.length; i++) {
						v_cnt += this.interactionCounts[i];
					}
					if (v_cnt > 0) this.hasInteraction = true;

					LogUtil.getInstance().debug(getClass(), "interactionCnt >> " + v_cnt + ", chkInteractionCnt >>" + this.interactionThreshold);
					// The sum rises by one per counted call, so with threshold 2 the report goes
					// out on the second interaction and never again; a threshold of 0 or less
					// never matches.
					if (v_cnt == this.interactionThreshold) {
						sendTrackingReport(0, v_cnt);
					}
				} catch (Exception ex) {
					LogUtil.getInstance().printException(getClass(), ex);
				}
			}
		}

	}

	/**
	 * Events are ignored once close or the hide runnable has set dravibexView to null.
	 * AD_SDK_ERROR carries the numbered events, NO_AD carries "close" or a rule index, and
	 * NETWORK_ERROR "0" closes the icon.
	 */
	@Override
	public void onTrigger(int code, String rlt) {
		LogUtil.getInstance().debug(getClass(), "[GI] onTrigger message : " + rlt + ", result : " + code);
		if (dravibexView != null) {
			if (code == SdkConstants.AD_SDK_ERROR) {
				if (rlt.equals("1")) {
					View view = new View(context);
					view.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
					view.setVisibility(View.INVISIBLE);
				} else if (rlt.equals("2")) {
				} else if (rlt.equals("3")) {
					try {
						// The handler below is built with new Handler(), which binds to the
						// calling thread's looper, so this branch must run on a thread that has
						// one. The impression goes out on each "3" event.
						if (impUrl != null) {

							// marks the impression as delivered once the request reports success
							Handler handler = new Handler() {
								public final void handleMessage(Message msg) {
									if (msg.what == 2) {
										impressionReady = true;
									}
								}
							};
							new HttpRequest(handler).request(impUrl, null, HttpRequest.Method.GET);
						}
					} catch (Exception ex) {
					}
					// With a repeat count every "3" event counts as one play; unlimited playback
					// (0) is not counted.
					if (repeatCount > 0) {
						playCount += 1;
					}

					// Only one timer runs at a time; later "3" events leave the running one alone
					// until cancelTimer clears it.
					if (timerTask == null) {
						timerTask = new TimerTask() {
							public final void run() {
								// TimerTask runs on the Timer's own thread, so each tick is posted
								// to the main looper before it touches elapsedSeconds.
								Handler mHandler = new Handler(Looper.getMainLooper());
								mHandler.post(new Runnable() {
									public final void run() {
										if (!paused) {
											elapsedSeconds += 1;
											// elapsedSeconds is never reset, so with cgTime 3 the
											// report goes out on the third unpaused tick, and a
											// restarted timer counts past 3 without reporting
											// again.
											if (elapsedSeconds == cgTime) {
												sendTrackingReport(1, elapsedSeconds);
												cancelTimer();
											}
										}
									}
								});
							}
						};
						timer = new Timer();
						timer.schedule(timerTask, 1000, 1000);

						startTime = dateFormat.format(new Date());
					}

				} else if (rlt.equals("4")) {
					// stopped, set by event "10", blocks every replay and hide from here on.
					if (!stopped) {
						if (repeatCount == 0) {
							activity.runOnUiThread(new Runnable() {
								public final void run() {
									if (!stopped && dravibexView != null) {
										dravibexView.replay();
									}
								}
							});
						} else {
							// With repeatCount 2, the first "3" makes playCount 1 and "4" replays;
							// the second "3" makes it 2, the equal branch below hides the icon one
							// second later; above 2 nothing happens.
							if (playCount < repeatCount) {
								activity.runOnUiThread(new Runnable() {
									public final void run() {
										if (!stopped && dravibexView != null) {
											dravibexView.replay();
										}
									}
								});
							} else if (playCount <= repeatCount) {
								// The pending hide is removed from the old handler before a new
								// one is posted, so at most one hide is queued.
								if (this.handler != null) {
									this.handler.removeCallbacks(this.hideRunnable);
								}
								this.handler = new Handler(Looper.getMainLooper());
								this.handler.postDelayed(this.hideRunnable, 1000L);

							}
						}
					}
				} else if (rlt.equals("5")) {
					// Counted like a play toward the limit checked on event "4".
					if (repeatCount != 0) playCount += 1;
				} else if (rlt.equals("6")) {
					if (this.dravibexView != null) dravibexView.onPause();
				} else if (rlt.equals("7")) {
					if (this.dravibexView != null) dravibexView.onPause();
				} else if (rlt.equals("9")) {
					if (this.dravibexView != null) dravibexView.onPause();
				} else if (rlt.equals("8")) {
					// The per-index report is sent only once at least one "07" interaction has
					// been counted.
					if (this.hasInteraction) {
						sendInteractionReport();
					}
				} else if (rlt.equals("10")) {
					// Nothing in this class sets stopped back to false.
					stopped = true;
					repeatCount = -1;
					try {
						if (expandUrl != null) {
							LogUtil.getInstance().debug(getClass(), "[GI] sendReport [expandURL] : " + expandUrl);
							new HttpRequest().request(expandUrl, null, HttpRequest.Method.GET);
						}
					} catch (Exception ex) {
						LogUtil.getInstance().printException(getClass(), ex);
					}
				} else if (rlt.equals("11")) {
				}
			} else if (code == SdkConstants.NO_AD) {
				// Any other string here is taken as a rule index for performAction.
				if (rlt.equals("close")) this.close();
				else this.performAction(rlt);
			} else if (code == SdkConstants.NETWORK_ERROR) {
				if (rlt.equals("0")) this.close();
			}
		}
	}

	/**
	 * Both report types fill the same view URL: {START} with the time the timer was started, {END}
	 * with now, then {IRCNT} for type 0 or {DURATION} for type 1; any placeholder left unmatched
	 * stays in the URL.
	 */
	private void sendTrackingReport(int type, int val) {

		try {
			if (!impressionReady) {
				LogUtil.getInstance().e(getClass(), "Failed to send 3D Ad impression.");
				return;
			}
			if (this.viewUrl != null) {

				// The yyyyMMddHHmmss pattern gives 14-digit local timestamps.
				endTime = dateFormat.format(new Date());
				String rptURL = this.viewUrl;
				if (startTime != null)
					rptURL = rptURL.replace("{START}", startTime + "");
				if (endTime != null)
					rptURL = rptURL.replace("{END}", endTime + "");

				switch (type) {
					case 0:    // interaction report
						rptURL = rptURL.replace("{IRCNT}", val + "");
						break;
					case 1:    // viewing report
						rptURL = rptURL.replace("{DURATION}", val + "");
						break;
				}

				if (rptURL != null) {
					LogUtil.getInstance().debug(getClass(), "[GI] sendReport [" + type + "] : " + rptURL);
					new HttpRequest().request(rptURL, null, HttpRequest.Method.GET);
				}
			}
		} catch (Exception ex) {
			LogUtil.getInstance().printException(getClass(), ex);
		}
	}

	/**
	 * Fills {IDX01} to {IDX09} and {IDX10} from the ten counters; array index 9 maps to {IDX10}
	 * because only the first nine get a leading zero.
	 */
	private void sendInteractionReport() {

		try {
			if (this.interactionUrl != null) {

				String rptURL = this.interactionUrl;
				for (int i = 0; i < this.interactionCounts.length; i++) {
					if (i < 9) {
						rptURL = rptURL.replace("{IDX0" + (i + 1) + "}", this.interactionCounts[i] + "");
					} else {
						rptURL = rptURL.replace("{IDX" + (i + 1) + "}", this.interactionCounts[i] + "");
					}
				}

				LogUtil.getInstance().debug(getClass(), "[GI] sendReport [transInteractionURL] : " + rptURL);
				new HttpRequest().request(rptURL, null, HttpRequest.Method.GET);
			}
		} catch (Exception ex) {
			LogUtil.getInstance().printException(getClass(), ex);
		}
	}

	/**
	 * Returns "0" once the view is attached, "1" when the engine version, engine path or pak path
	 * is missing, "5" on any exception or when no parent layout is found, and otherwise the view's
	 * own load result. The ad object, imp and pak_path are required, and a missing one throws and
	 * yields "5" without close.
	 */
	public final String loadAd(Object obj) {

		try {
			JSONObject results = (JSONObject) obj;
			JSONObject adobj = results.getJSONObject("ad");

			try {
				this.cgTime = adobj.getInt("cg_time");
			} catch (Exception ex) {
			}
			try {
				this.interactionThreshold = adobj.getInt("cg_ircnt");
			} catch (Exception ex) {
			}

			impUrl = adobj.getString("imp");

			try {
				this.ruleJson = adobj.getJSONObject("rule");
			} catch (Exception ex) {
			}

			try {
				this.viewUrl = adobj.getString("view");
			} catch (Exception ex) {
			}
			try {
				this.interactionUrl = adobj.getString("interaction");
			} catch (Exception ex) {
			}
			if (!adobj.isNull("expand")) {
				this.expandUrl = adobj.getString("expand");
			}
			if (!adobj.isNull("pkg_type")) {
				pkgType = adobj.getString("pkg_type");
			}
			if (!adobj.isNull("pkg_repeat")) {
				repeatCount = adobj.getInt("pkg_repeat");
			}

			int ver = ImageLoader2.getInstance().engine.getVersion();
			String path = ImageLoader2.getInstance().engine.getPath();
			LogUtil.getInstance().debug(getClass(), "i ver >>> " + ver);
			LogUtil.getInstance().debug(getClass(), "i path >>> " + path);
			LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + results.getString("pak_path"));

			if (ver == 0 || path == null || results.getString("pak_path") == null) {
				close();
				return "1";
			} else {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("ENGINE_VERSION", ImageLoader2.getInstance().engine.getVersion() + "");
				paramsMap.put("ENGINE_PATH", ImageLoader2.getInstance().engine.getPath());
				paramsMap.put("CONTENTS_PATH", results.getString("pak_path"));

				// Rebuilt on each load; it tears the view down like close but reports onIconHidden
				// and leaves parentLayout set, and is posted from event "4" once the plays are
				// used up.
				this.hideRunnable = new Runnable() {
					public final void run() {

						activity.runOnUiThread(new Runnable() {
							public final void run() {
								try {

									if (dravibexView != null) {
										activity.runOnUiThread(new Runnable() {
											public final void run() {
												if (parentLayout != null) {
													parentLayout.removeView(dravibexView);
												}

												dravibexView.onPause();
												dravibexView.onDestroy();
												dravibexView.release();

												dravibexView = null;
											}
										});
									}
								} catch (Exception ex) {
								}

								cancelTimer();
								listener.onIconHidden();
							}
						});
					}
				};

				if (dravibexView == null) {
					this.dravibexView = new ViewDravibex(context);
					this.dravibexView.setActivity((Activity) context);
				}
				String rlt ="";
				// An alignment other than BOTTOM_LEFT or BOTTOM_RIGHT leaves rlt empty, so the
				// load counts as failed and the empty string is returned.
				if (this.alignment == AdlibConfig.IconAlign.BOTTOM_LEFT) {
					rlt = dravibexView.load(activity, this, paramsMap, "LEFT");
				} else if (this.alignment == AdlibConfig.IconAlign.BOTTOM_RIGHT) {
					rlt = dravibexView.load(activity, this, paramsMap, "RIGHT");
				}
				LogUtil.getInstance().debug(getClass(), "[GI] rlt : " + rlt);

				if (rlt != null && rlt.equals("0")) {
					ViewGroup layout = null;

					if (parentLayout == null) {

						// use the first ViewGroup child of the content view
						layout = (ViewGroup) this.activity.findViewById(android.R.id.content);
						boolean found = false;
						// Takes the first child that casts to ViewGroup; a child that fails the
						// cast is skipped.
						for (int i = 0; i < layout.getChildCount(); i++) {

							try {
								layout = (ViewGroup) layout.getChildAt(i);
								found = true;
								break;
							} catch (Exception ex) {
							}
						}
						if (!found) {
							layout = null;
						}

						if (layout == null) {
							close();
							return "5";
						}
						// The child's parent is the content view itself, which must be a
						// FrameLayout for this cast to succeed.
						parentLayout = (FrameLayout) layout.getParent();
					}

					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					parentLayout.addView(dravibexView, lp);
				} else {
					close();
					return rlt;
				}

			}

		} catch (Exception e) {
			LogUtil.getInstance().printException(getClass(), e);
			return "5";
		}
		return "0";

	}

	private Runnable hideRunnable;

	/**
	 * Teardown runs later on the UI thread while the timer is cancelled at once; parentLayout is
	 * cleared on listener.iconFrame, and if that throws the timer is still cancelled.
	 */
	public final void close() {

		try {
			if (this.dravibexView != null) {

				this.activity.runOnUiThread(new Runnable() {
					public final void run() {
						if (parentLayout != null) {
							parentLayout.removeView(dravibexView);
						}
						dravibexView.onPause();
						dravibexView.onDestroy();
						dravibexView.release();

						dravibexView = null;

					}
				});

			}
			this.listener.iconFrame.parentLayout = null;
		} catch (Exception ex) {
		}
		cancelTimer();

	}
}
