/*
 * Hosts a 3D content view driven by an engine that TriDLoader locates, and reports every stage to
 * one listener as a code plus a short string. start checks three path parameters, attaches a
 * RelativeLayout, builds two main-looper handlers, checks GLES 2 support and loader readiness,
 * then sets the sound flags from the ringer mode. When mainHandler gets message 0 it builds the
 * content view and menu and launches the contents path. The content's "play ready" notification
 * posts message 100, which starts playback. Content notifications, menu actions and sensor values
 * all share the listener, contentsView and sound-flag fields, and the host must forward onPause,
 * onResume and onDestroy.
 */
package kr.co.dravibex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.dravibex.util.c;
import com.rentanix.adlib.dravibex.util.d;
import com.rentanix.adlib.dravibex.view.ViewDravibexMenu;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.dravibex.view.ViewTriDContentsView;
import com.rentanix.adlib.dravibex.view.a;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.dravibex.sensor.SensorCallback;
import kr.co.dravibex.sensor.SensorEventRelay;

public class DravibexViewLoader extends LinearLayout implements a {

	/**
	 * Static, so every instance shares it; it is overwritten from tridLoader.isLocalEngine(), or
	 * set to false when the fallback engine path is used.
	 */
	static boolean engineLocal = false;
	/**
	 * This field and the two after it are filled by start from ENGINE_VERSION, ENGINE_PATH and
	 * CONTENTS_PATH, and an empty value counts as missing; enginePath may later be replaced by the
	 * loader's own path.
	 */
	String engineVersion = "";
	String enginePath = "";
	private String contentsPath = "";
	/**
	 * vibrateMode and soundOff are set from the ringer mode in start and changed by menu action 2;
	 * together they pick the sound icon and the "sound" value sent to the content.
	 */
	private boolean vibrateMode =  false;
	private boolean soundOff =  false;
	/**
	 * Set true by the content's "play tap" or "play ready" notification, and read by the 4-second
	 * timer that message 0 starts.
	 */
	boolean readyState = false;

	/**
	 * Defaults to FULL; startWithContentType switches it to ICON, and setContentType turns it into
	 * the screenLayout string.
	 */
	String contentType = "FULL";
	String contentId = "";
	/**
	 * Sent back to the content as "getData" when the content sends "play getDataPath".
	 */
	String dataPath = "";
	/**
	 * The layout notification sets the menu's close, replay and sound images only while this is
	 * true.
	 */
	boolean showButton = false;
	private String[] extras = new String[0];

	Context context;
	Activity activity;

	TriDLoader tridLoader;
	SensorEventRelay sensor;
	RelativeLayout layout;
	RelativeLayout.LayoutParams layoutParams;
	/**
	 * Target of every event; onDestroy clears it, so it must be non-null for any code to reach the
	 * host.
	 */
	ViewOnDravibexListener listener;
	Handler mainHandler;
	Handler stateHandler;

	ViewDravibexMenu menu;

	ViewTriDContentsView contentsView;

	/** logs each trigger and forwards it to the registered listener **/
	protected ViewOnDravibexListener forwardingListener = new ViewOnDravibexListener() {
		@Override
		public final void onTrigger(int result, String message) {
			d.b("result : " + String.valueOf(result));
			d.b("message : " + message);
			if (listener != null)
				listener.onTrigger(result, message);
		}
	};

	public DravibexViewLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
		d.a("{");
		this.context = context;
		d.a("}");
	}
	
	public DravibexViewLoader(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Only forwards to an existing content view; it does nothing before message 0 has built one.
	 */
	public void onPause() {
		d.a("{");
		if ( contentsView != null )
			contentsView.onPause();
		d.a("}");
	}

	/**
	 * Re-sends the current sound flags and takes focus so that input reaches the content view,
	 * then asks for a frame to be drawn.
	 */
	public void onResume() {
		d.a("{");
		if ( contentsView != null )
		{
			contentsView.onResume();
			updateSoundState();
			if ( !contentsView.isFocused() )
				contentsView.requestFocus();
			contentsView.requestRender();
		}
		d.a("}");
	}
	
	/**
	 * <pre>
	 * DRAVIBEX close
	 * 8
	 * </pre>
	 */
	public void onDestroy() {
		d.a("{");
		// The close event (100, "8") is sent when both a view and a listener exist, and the view
		// is released whenever it exists. The listener is always cleared, so no events are sent
		// after this.
		stopSensor();
		if ( contentsView != null )
		{
			if ( listener != null )
				listener.onTrigger(100, "8");
			contentsView.release();
		}
		listener = null;
		d.a("}");
	}


	/**
	 * DRAVIBEX view 로드하기.
	 * 
	 * @return <pre>
	 *             0 - 정상 
	 *             1 - path 설정 확인 
	 *             2 - 초기화 중 예외 
	 *             4 - 단말 또는 엔진 준비 안 됨 
	 *         </pre>
	 * 
	 */
	public final String startWithContentType(Activity activity, final ViewOnDravibexListener listener, Map<String, String> pathParams, String cid)
	{
		// Sets ICON and the given id before start runs, so the screenLayout sent when playback
		// begins uses the ICON form; otherwise it behaves exactly like start.
		contentType = "ICON";
		contentId = cid;
		return start(activity, listener, pathParams);
	}
	
	/**
	 * A return of "0" only means the device and loader passed the checks; the view itself is built
	 * later, when mainHandler receives message 0.
	 */
	public final String start(final Activity activity,
			ViewOnDravibexListener dravibexListener, Map<String, String> pathParams) {
		d.a("{");
		String ret = "";

		this.activity = activity;
		c.a();
		engineVersion = c.a(pathParams.get("ENGINE_VERSION"), "");
		c.a();
		enginePath = c.a(pathParams.get("ENGINE_PATH"), "");
		c.a();
		contentsPath = c.a(pathParams.get("CONTENTS_PATH"), "");

		// Each of the three values is checked in turn, and an empty one returns "1" before any
		// listener, layout or handler is set up.
		if (engineVersion.equals("")) {
			ret = "1";
			d.e("path does not exist");
		} else if (enginePath.equals("")) {
			ret = "1";
			d.e("path does not exist");
		} else if (contentsPath.equals("")) {
			ret = "1";
			d.e("path does not exist");
		} else {

			try {
				// The listener is stored before the 100/"1" start event so that this event reaches
				// the new listener.
				this.listener = dravibexListener;

				if ( this.listener != null )
					this.listener.onTrigger(100, "1");

				layout = new RelativeLayout(activity);
				layout.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				// addView is posted to the UI thread so start can be called from another thread; a
				// failure is reported as 100/"7" and does not change the return value.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							addView(layout);
						} catch (Exception e) {
							if (DravibexViewLoader.this.listener != null)
								DravibexViewLoader.this.listener.onTrigger(100,
										"7");

							d.e("Exception : " + e.toString());
						}
					}
				});

				// Main Message Handler
				mainHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						d.a("{");
						d.b("msg.what : " + msg.what);

						switch (msg.what) {
						case 0: {
							final String path = contentsPath;

							d.a("{");
							d.b("path : " + path);

							// Watchdog: if 4000 ms after message 0 neither "play tap" nor "play
							// ready" has arrived, 100/"7" is sent from the timer's thread, and
							// only if a listener is set.
							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									if (listener != null) {
										if (readyState == false)
											if (listener != null)
												listener.onTrigger(
														100,
														"7");

										d.c("readyState : "
												+ String.valueOf(readyState));
									}
								}
							}, 4000);

							// triD가 그려질 영역 설정
							if (path.contains("banner"))
								layoutParams = new RelativeLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
							else
								layoutParams = new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);

							// notify로 받은 syscall과 값을 처리함.
							OnNotifyListener notifyListener = new OnNotifyListener() {
								// Null key or value becomes "" so the equals checks below cannot
								// throw; the result is always 0, and an unknown key is only
								// logged.
								public int onNotify(String key, String value) {
									if (key == null)
										key = "";

									if (value == null)
										value = "";

									d.b("key : " + key);
									d.b("value : " + value);

									if (key.equals("play")) {
										if (value.equals("tap")) {
											// "tap" marks the content ready without starting
											// playback.
											readyState = true;
										} else if (value.equals("ready")) {
											// "ready" marks the content ready, reports 100/"2",
											// and posts message 100, which starts playback on the
											// main looper.
											readyState = true;

											if (listener != null)
												listener.onTrigger(
														100,
														"2");
											
											mainHandler
													.sendEmptyMessage(100);
											

											d.c("ready");
										} else if (value.equals("end")) {
											if (listener != null)
												listener.onTrigger(
														100,
														"4");
											

											d.c("end");
										} else if (value.equals("getDataPath")) {
											contentsView.notify("getData", dataPath);
										}
									} else if (key.equals("actn")) {
										if (value.equals("")) {
											d.e("value does not exist");
										} else {
											// The content's "close" reports 300/"0", the same code
											// the menu's close button sends; any other action is
											// passed through as 200 with its value.
											if (value.equals("close")) 
											{
												if( listener != null )
													listener.onTrigger(300, "0");
											} 
											else 
											{
												if ( listener != null )
													listener.onTrigger(200, value);
											}
										}
									} else if (key.equals("expend")) {
										if (value.equals("")) {
											d.e("value does not exist");
										} else {
											// "expend start" reports 100/"10" and "expend
											// complete" reports 100/"11"; other values are
											// ignored.
											if (value.equals("start")) {
												if (listener != null)
													listener.onTrigger(100,
															"10");
												
											} else if (value
													.equals("complete")) {
												if (listener != null)
													listener.onTrigger(100,
															"11");
											}
										}
									} else if (key.equals("layout")) {
										if (!value.equals("")) {
											// Expects four comma-separated floats, for example
											// "0,0.8,1,0.2" becomes setTouchAdMode(true, 0, 0.8,
											// 1, 0.2); any other count is ignored, and a
											// non-numeric part makes Float.valueOf throw.
											String[] values = value.split(",");
											if (values.length == 4) {
												contentsView.setTouchAdMode(
														true,
														Float.valueOf(values[0]),
														Float.valueOf(values[1]),
														Float.valueOf(values[2]),
														Float.valueOf(values[3]));

												if ( showButton )
												{
													menu.setClosePath("adlib/dravibex_btn_close.png");
													menu.setReplayPath("adlib/dravibex_btn_replay.png");
													updateSoundState();
													menu.a( Float.valueOf(values[1]) );
												}
											}
										}
									}
									else if ( key.equals("point") ) {}
			                        else if ( key.equals("gyro") ) {
			                        	if (value.equals("")) {
											d.e("value does not exist");
										} else {
											// "gyro on" and "gyro off" are reported as 500/"1" and
											// 500/"2"; "mic on" and "mic off" below follow the
											// same pattern as 500/"3" and 500/"4".
											if (value.equals("on")) 
											{
												if( listener != null )
													listener.onTrigger(500, "1");
											} 
											else if ( value.equals("off") )
											{
												if( listener != null )
													listener.onTrigger(500, "2");
											}
										}
			                        }
			                        else if ( key.equals("mic") ) {
			                        	 if (value.equals("")) {
			 								d.e("value does not exist");
			 							} else {
			 								if (value.equals("on")) 
			 								{
			 									if( listener != null )
			 										listener.onTrigger(500, "3");
			 								} 
			 								else if ( value.equals("off") )
			 								{
			 									if( listener != null )
			 										listener.onTrigger(500, "4");
			 								}
			 							}
			                        }
			                        else if (key.equals("vr")) {
			                        	if (value.equals("")) {
			 								d.e("value does not exist");
			 							} else {
			 								if (value.equals("on"))
			 								{
			 									// Any previous relay is stopped first so that at
			 									// most one is registered; the rotation-vector relay
			 									// is registered at rate 0 (SENSOR_DELAY_FASTEST)
			 									// only if both manager and sensor exist, but 500/"5"
			 									// is sent either way.
			 									stopSensor();
			 									sensor = new SensorEventRelay(context, "ROTATION_VECTOR", sensorCallback);
												if (sensor.sensorManager != null && sensor.targetSensor != null)
													sensor.sensorManager.registerListener(sensor, sensor.targetSensor, 0);
												if( listener != null )
													listener.onTrigger(500, "5");
			 								}
			 								else if ( value.equals("off") )
			 								{
			 									stopSensor();
			 									if( listener != null )
			 										listener.onTrigger(500, "6");
			 								}
			 							}
			                        }
									else {
										d.e("Unknown key : " + key + " (value : " + value + ")");
									}

									return 0;
								}
							};

							// triD 다운로드 및 파라메터 설정
							if (tridLoader == null) 
							{
								// Creates the loader only if isDeviceReady has not already done
								// so; a failure is only logged and leads to the fallback engine
								// path below.
								try 
								{
									d.d("tridloader is null");
									com.rentanix.adlib.dravibex.util.b.a();
									tridLoader = new TriDLoader(context, mainHandler,
											engineVersion, enginePath,
											stateHandler,
											com.rentanix.adlib.dravibex.util.b.b());
								} 
								catch (Exception e) 
								{
									d.d("Exception : " + e.toString());
								}
							}

							if (tridLoader == null) {
								d.e("tridloader is null");
							} else {
								// The loader's answer replaces the enginePath given in pathParams.
								enginePath = tridLoader.getEnginePath();
								engineLocal = tridLoader.isLocalEngine();
							}

							// Fallback when no path is known: for engine version "12" this gives
							// <files dir>/tridadrra12, marked as not local.
							if ( enginePath.equals("") ) 
							{
								d.b("tridloader is none : try set value...");

								String apppath = String.valueOf(context.getFilesDir().getPath());
								enginePath = apppath + "/tridadrra" + engineVersion;
								engineLocal = false;
							}

							d.c("engine_path : " + enginePath);
							d.c("is_local_engine : " + String.valueOf(engineLocal));

							// triDContentsView 생성
							try 
							{
								// The engine must exist on disk; otherwise 100/"6" is sent and no
								// new view is built. An earlier content view is released before
								// being replaced.
								File engineFile = new File(enginePath);
								if (engineFile.exists()) 
								{
									if (contentsView != null)
										contentsView.release();

									menu = new ViewDravibexMenu( context, DravibexViewLoader.this );
									// The content view gets notifyListener, so all of the
									// content's notifications go through onNotify above.
									contentsView = new ViewTriDContentsView(context, notifyListener, enginePath, engineLocal);
									contentsView.setFocusable(true);
									contentsView.setFocusableInTouchMode(true);
									contentsView.setZOrderOnTop(true);
									contentsView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

									// Both children are added on the UI thread with the
									// layoutParams chosen above: full size for a banner path,
									// wrap-content otherwise.
									DravibexViewLoader.this.activity.runOnUiThread(new Runnable() {
										public void run() {
											try {
												layout.addView(contentsView, layoutParams);
												layout.addView(menu, layoutParams);
											} catch (Exception e) {
												if (listener != null) 
												{
													listener.onTrigger(100, "7");
													d.e("Exception : " + e.toString());
												}
											}
										}
									});

								} 
								else 
								{
									if (listener != null)
										listener.onTrigger(100, "6");

									d.e("internal-engine does not exist");
								}
							} 
							catch (Exception e) 
							{
								if (listener != null)
									listener.onTrigger(100, "7");

								d.e("Exception : " + e.toString());
							}

							// Runs whenever a content view exists, and passes the contents path to
							// goToApp.
							if (contentsView != null) {
								contentsView.setVisibility(VISIBLE);
								contentsView.goToApp(path, null); // 실행파일 실행
								d.c("gotoapp [" + path + "]");
							}
							d.a("}");
							break;
						}
						// Starts playback: sends play, the current sound state and the screen
						// layout, then reports 100/"3"; with no view it reports 100/"7" instead.
						case 100: {
							if (contentsView == null) 
							{
								if (listener != null)
								{
									listener.onTrigger(100, "7");

									d.e("triDContentsView is null");
								}
							} 
							else 
							{
								contentsView.notify("action", "play");
								contentsView.notify("sound", soundOff ? "off" : "on" );
								setContentType(contentType, contentId);
								
								if (listener != null)
									listener.onTrigger(100, "3");
								
								d.c("try play...");
							}
							
							break;
						}
						}
						
						d.a("}");
					}
				};

				// state Message Handler
				stateHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						d.a("{");
						d.b("msg.what : " + msg.what);

						int state = tridLoader.getState();
						if (state == 0) 
						{
						} 
						else if (state == 1) 
						{
						} 
						else if (state == 2) 
						{
							if (listener != null)
								listener.onTrigger(100, "9");
						}

						d.b("triDLoader state : " + String.valueOf(state));
						d.a("}");
					}
				};

				layout.setVisibility(VISIBLE);

				// Ringer mode maps as follows: silent turns sound off, vibrate turns sound off and
				// sets vibrateMode, normal turns sound on, and an unknown mode leaves both flags
				// unchanged.
				if (isDeviceReady()) {
					d.a("{");

					AudioManager audiomanager = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);

					int ringermode = audiomanager.getRingerMode();
					if (ringermode == AudioManager.RINGER_MODE_SILENT) {
						d.b("AudioManager.RINGER_MODE_SILENT");

						soundOff = true;
						vibrateMode = false;

					} else if (ringermode == AudioManager.RINGER_MODE_VIBRATE) {
						d.b("AudioManager.RINGER_MODE_VIBRATE");

						soundOff = true;
						vibrateMode = true;

					} else if (ringermode == AudioManager.RINGER_MODE_NORMAL) {
						d.b("AudioManager.RINGER_MODE_NORMAL");

						soundOff = false;
						vibrateMode = false;

					} else {
						d.b("AudioManager.unknown");
						d.b("AudioManager.getRingerMode() : "
								+ String.valueOf(ringermode));
					}

					// Music that is already playing forces sound off whatever the ringer mode.
					if (audiomanager.isMusicActive()) {
						d.c("music active");
						soundOff = true;
					}

					d.a("}");

					ret = "0"; // success
				} else {
					ret = "4"; // failed
				}

			} catch (Exception e) {
				// Any exception during setup returns "2", even after the listener has received
				// 100/"1".
				ret = "2"; // failed
				d.e("Exception : " + e.toString());
			}
		}

		d.b("result : " + ret);
		d.a("}");

		return ret;
	}

	/**
	 * The icon is chosen in this order: vibrate, then sound off, then sound on, so vibrate mode
	 * shows the vibrate icon although soundOff is also true.
	 */
	final void updateSoundState()
	{
		d.a("{");
		String path = vibrateMode ? "adlib/dravibex_vib_mode.png"
				: soundOff ? "adlib/dravibex_sound_off.png"
						: "adlib/dravibex_sound_on.png";
		
		if ( menu != null )
			menu.setSoundPath( path );
		if ( contentsView != null )
			contentsView.notify("sound", soundOff ? "off" : "on" );
		d.a("}");
	}
	
	/**
	 * Requires reqGlEsVersion of at least 0x20000 (GLES 2.0) and builds a new TriDLoader on every
	 * call, replacing any earlier one. The result is true if ready() succeeds or the loader state
	 * is 0 or 1; state 2 or an exception gives false.
	 */
	private boolean isDeviceReady() {
		d.a("{");
		boolean ret = false;

		/** GLES support check. **/
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		d.a("{");
		ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
		d.a("}");

		boolean supportEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		if (supportEs2) {
			if (context != null) {
				com.rentanix.adlib.dravibex.util.b.a();
				tridLoader = new TriDLoader(context, mainHandler, engineVersion, enginePath, stateHandler,
						com.rentanix.adlib.dravibex.util.b.b());
			} else {
				d.e("context is null");
			}

			if (tridLoader != null) {
				ret = tridLoader.ready();

				if (ret == false)
				{
					try 
					{
						int state = tridLoader.getState();
						d.a("state ::: "+state);
						if (state == 0)
							ret = true;
						else if (state == 1)
							ret = true;

						d.b("state : " + String.valueOf(state));
					} 
					catch (Exception e) {}
				}
			}
		} 
		else 
		{
			d.e("Check the GLES version used by an application");
		}

		d.b("resut : " + String.valueOf(ret));
		d.a("}");

		return ret;
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Takes effect only when a later "layout" notification arrives.
	 */
	public void setShowButton(boolean show)
	{
		showButton = show;
	}
	
	/**
	 * Uses the view's current pixel size. For id "7" at 720x1280, ICON gives
	 * "ICON,7,720,1280,1,1,0.3,0.3", BANNER gives "BANNER,7,720,1280", and any other type gives
	 * "FULL,720,1280" without the id; before layout both sizes are 0.
	 */
	public void setContentType(String type, String _id)
	{
		contentType = type;
		contentId = _id;
		
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		String layout = "";
		
		if ( type.equals("ICON") )
			layout = String.format("%s,%s,%s,%s,1,1,0.3,0.3", type, contentId, String.valueOf(viewWidth), String.valueOf(viewHeight));
		else if ( type.equals("BANNER") )
			layout = String.format("%s,%s,%s,%s", type, contentId, String.valueOf(viewWidth), String.valueOf(viewHeight));
		else
			layout = String.format("FULL,%s,%s", String.valueOf(viewWidth), String.valueOf(viewHeight));
		
		if (contentsView != null )
			contentsView.notify("screenLayout", layout );
		
	}
	
	/**
	 * Does nothing when no relay is registered, so onDestroy and "vr off" can call it at any time.
	 */
	final void stopSensor()
	{
		if ( sensor != null )
		{
			sensor.sensorManager.unregisterListener(sensor);
			sensor = null;
		}
	}
	
	@Override
	public final void a(int action) {
		
		switch( action )
		{
			case 2:
				vibrateMode = false;
				soundOff = !soundOff;
				updateSoundState();
				if ( menu != null )
					menu.a();
				break;
			case 1:
				contentsView.notify("Replay", "");
				contentsView.notify("sound", soundOff ? "off" : "on" );
				setContentType(contentType, contentId);
				
				if ( listener != null )
					listener.onTrigger(100, "5");
				break;
			case 0:
				
				if ( listener != null )
					listener.onTrigger(300, "0");
				
				break;
		}
		
	}
	
    /** sensor event listener **/
	SensorCallback sensorCallback = new SensorCallback()
	{
		// Maps sensor types to content notification keys: ORIENTATION to gyro, ROTATION_VECTOR to
		// setSensorRotation, MIC to decibel. Other types are dropped, and in this class only the
		// rotation-vector relay is created.
		@Override
        public void onSensorValue(String sensorType, String values) {
			if ( sensorType.equals("ORIENTATION") )
				contentsView.notify("gyro", values);
			else if ( sensorType.equals("ROTATION_VECTOR") )
				contentsView.notify("setSensorRotation", values);
			else if ( sensorType.equals("MIC") )
				contentsView.notify("decibel", values);
		}
	};
}
