/*
 * Runs the app's main screen as a MOML view and links taps and script events from its pages to
 * native screens, stored preferences and server calls. onCreate builds the view, registers click
 * handlers by object path plus one root onEvent dispatcher, loads moml/applicationInfo.xml, then
 * schedules a user-info fetch and, when the launch intent has extras, a delayed menu reload.
 * Server requests go out through Nao or NaoJson together with the shared handler and a request
 * code (100, 300 or 400). The handler branch that checks that code pushes the parsed reply into
 * MOML functions or onto the application object. The message service starts in onCreate and is
 * stopped only on the confirmed back-press exit.
 */
package com.rennovan.lip.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rentanix.adlib.AdlibManager;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.nao.Nao;
import com.rennovan.lip.nao.NaoJson;
import com.rennovan.lip.service.MessageService;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.PreferenceUtil;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.PreferenceVo;
import com.nextapps.naswall.NASWall;
import com.tnkfactory.ad.TnkSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenmevex.moml.component.DefaultUIObjectHandler;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLActivity;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.webkit.pub.core.MOMLWebKit;

public class HomeActivity extends MOMLActivity {
	private static final String DEBUG_TAG = "##HomeActivity";
	private AdlibManager _amanager;
	/**
	 * Progress dialog for a friend delete. It stays null until createMessage's positive button
	 * creates it, and the handler branches that check it dismiss it.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Back-press exit latch. The first press sets it and backHandler's what-0 message clears it
	 * 2000 ms later, so leaving needs two presses inside that window.
	 */
	private boolean mFlag = false;
	protected Context mContext;
	/**
	 * Mode taken from the intent extras; onNewIntent uses it to choose which MOML section reloads.
	 */
	protected String mode = "";
	
	private MOMLView momlView;
	/**
	 * Created together with the activity, so runnables posted here run on the main thread's
	 * looper.
	 */
	private final android.os.Handler runHandler = new android.os.Handler();
	private String saveMail = "";
	private String autoLogin = "";

	protected TalkApplication superApp;
	
	private Handler backHandler;
	
	/**
	 * Branches on msg.what, which is the request code passed with each Nao or NaoJson call in this
	 * class: 100 for friend delete, 300 for user info, 400 for points. The reply is msg.obj's
	 * string form, parsed for fields under "Result".
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);

			if (msg.what == 100) {
				String isSuccess = null;

				isSuccess = Util.jsonParser(msg.obj.toString(), "Result",
						"isSuccess");

				// Only the exact string "01" counts as success; a null from the parser or any
				// other value shows the error toast instead.
				if ("01".equals(isSuccess)) {
					// On success HomeActivity is started again with mode FRIEND_ALL, which
					// onNewIntent maps to the message section's reLoad.
					Intent i = new Intent(HomeActivity.this, HomeActivity.class);
					i.putExtra("mode", "FRIEND_ALL");
					startActivity(i);
				} else {
					Toast.makeText(HomeActivity.this, "삭제오류!!",
							Toast.LENGTH_SHORT).show();
				}

				if (dialog != null) {
					dialog.dismiss();
				}

			} else if (msg.what == 300) {
				String user_name = Util.jsonParser(msg.obj.toString(),
						"Result", "user_name");

				String user_img = Util.jsonParser(msg.obj.toString(), "Result",
						"user_img");

				// The parsed name and image are stored on the shared application object before
				// setUserInfo runs in the page.
				superApp.myName = user_name;
				superApp.myImg = user_img;

				DLog.d(DEBUG_TAG, "superApp.myName  = " + superApp.myName);
				DLog.d(DEBUG_TAG, "superApp.myImg  = " + superApp.myImg);

				MOMLHelper.runFunction(momlView.getRoot(),	"function.root.setUserInfo");

				if (dialog != null) {
					dialog.dismiss();
				}

			} else if (msg.what == 400) {
				String isSuccess = null;
				String point = null;

				isSuccess = Util.jsonParser(msg.obj.toString(), "Result",
						"isSuccess");

				if ("01".equals(isSuccess)) {
					point = Util.jsonParser(msg.obj.toString(), "Result",
							"point");

					// The point string is handed to setPoint unchanged as its only argument.
					MOMLHelper.runFunction(momlView.getRoot(),
							"function.root.setPoint", point);

				} else {
					Toast.makeText(HomeActivity.this, "오류!!", Toast.LENGTH_SHORT)
							.show();
				}

			} else {

				// Any other code only closes the progress dialog, if one exists.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DLog.d(DEBUG_TAG, "########## onCreate()");
		
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_amanager = new AdlibManager();
		_amanager.onCreate(this);
		
		setContentView(R.layout.home);
		
		// The application context is cast to TalkApplication, which holds HOME_URL, the user id
		// and login state for the rest of this class.
		superApp = (TalkApplication) getApplicationContext();
		mContext = HomeActivity.this;
			
		StartService();

		momlView = new MOMLView(this);
		// The MOML pages reach the server at the app's own address.
		MOMLHelper.setAttribute(momlView.getRoot(), "userVariable.homeUrl", superApp.HOME_URL);
        
        MOMLWebKit.init(momlView);
		
        initAds();
        
        momlView.addUIObjectHandler("root.message_menu", new DefaultUIObjectHandler() {
			@Override
			public boolean onClick(MOMLUIObject uiObject) {
				MOMLHelper.runFunction(momlView.getRoot(),	"function.root.moveMessage");

				return true;
			}
        });
        
		momlView.addUIObjectHandler("root.start_navigationContainer.talk.talkWriteBtn", new DefaultUIObjectHandler() {
			@Override
			public boolean onClick(MOMLUIObject uiObject) {
				MOMLHelper.runFunction(momlView.getRoot(), "function.root.start_navigationContainer.talk.setSelectMenu");
				
				Intent i = new Intent(HomeActivity.this, TalkWriteActivity.class);
				startActivity(i);
					
				return true;
			}
	    });
		
		momlView.addUIObjectHandler("root.start_navigationContainer.talk.searchAllBtn", new DefaultUIObjectHandler() {
			@Override
			public boolean onClick(MOMLUIObject uiObject) {
				MOMLHelper.setAttribute(momlView.getRoot(), "userVariable.mySubMenu", "all");
				MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.talk.setSelectMenu");
				MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.talk.reLoad");
				
				return true;
			}
		 });
		
		// With GPS off the sub-menu falls back to "all" and a toast is shown. With GPS on it
		// becomes "5". Unlike the all button, neither path runs reLoad.
		momlView.addUIObjectHandler("root.start_navigationContainer.talk.search5kmBtn", new DefaultUIObjectHandler() {
			@Override
			public boolean onClick(MOMLUIObject uiObject) {
				boolean isGps = false;

				isGps = Util.isGps(mContext);

				if (isGps == false) {
					MOMLHelper.setAttribute(momlView.getRoot(),	"userVariable.mySubMenu", "all");
					MOMLHelper.runFunction(momlView.getRoot(), "function.root.start_navigationContainer.talk.setSelectMenu");

					Toast.makeText(mContext, "GPS가비활성상태입니다!!",Toast.LENGTH_SHORT).show();					
				} else {
					MOMLHelper.setAttribute(momlView.getRoot(), "userVariable.mySubMenu", "5");
					MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.talk.setSelectMenu");
				}
				
				return true;
			}
		});
		
		// Same flow as the 5 km button, but it sets "20" when GPS is on.
		momlView.addUIObjectHandler("root.start_navigationContainer.talk.search20kmBtn", new DefaultUIObjectHandler() {
			@Override
			public boolean onClick(MOMLUIObject uiObject) {
				boolean isGps = false;
				isGps = Util.isGps(mContext);

				if (isGps == false) {
					MOMLHelper.setAttribute(momlView.getRoot(),	"userVariable.mySubMenu", "all");
					MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.talk.setSelectMenu");

					Toast.makeText(mContext, "GPS가비활성상태입니다!!",Toast.LENGTH_SHORT).show();
				} else {
					MOMLHelper.setAttribute(momlView.getRoot(), "userVariable.mySubMenu", "20");
					MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.talk.setSelectMenu");
				}
				
				return true;
			}
		});
		
		momlView.addUIObjectHandler("root.start_navigationContainer.shop.shopWriteBtn", new DefaultUIObjectHandler() {
			@Override
			public boolean onClick(MOMLUIObject uiObject) {
				Intent i = new Intent(HomeActivity.this, ShopWriteActivity.class);
				startActivity(i);
				return true;
			}
		});
		
		// Handles named events raised from MOML scripts. args are read by position with no length
		// check, so callers must pass enough values: two for messageWrite and photoView, five for
		// viewChat, one for deleteFriend, configImg, setSaveMail and setAutoLogin. Getter events
		// return a string, the rest return null, and unknown names go to the default handler.
		momlView.addUIObjectHandler("root", new DefaultUIObjectHandler() {

			@Override
			public String onEvent(MOMLUIObject uiObject, String eventName, String... args) {
				String result = null;
				
				if (eventName.equals("messageWrite")) {
					DLog.d(DEBUG_TAG, "args : " + args[0] + "/" + args[1]);	
					
					// When the target id equals the signed-in user's id, only a toast is shown and
					// no message screen opens.
					if (args[0].equals(superApp.getMyId())) {
						Toast.makeText(HomeActivity.this, "본인입니다", Toast.LENGTH_SHORT).show();
					} else {
						Intent it = new Intent(HomeActivity.this,MessageWriteActivity.class);
						it.putExtra("to_user_id", args[0]);
						// to_user_id and friend_id both carry args[0].
						it.putExtra("friend_id", args[0]);
						it.putExtra("friend_name", args[1]);
						startActivity(it);
					}

				} else if (eventName.equals("photoView")) {
					DLog.d(DEBUG_TAG, "args2 : " + args[0] +"/"+ args[1]);	
					
					Intent i = new Intent(HomeActivity.this, PhotoViewActivity.class);
					i.putExtra("user_id", args[0]);
					i.putExtra("fileName", args[1]);
					startActivity(i);

				} else if (eventName.equals("viewChat")) {
					if (args[0].equals(superApp.getMyId())) {
						Toast.makeText(HomeActivity.this, "본인입니다", Toast.LENGTH_SHORT).show();
					} else {
						Intent it = new Intent(HomeActivity.this, ChatActivity.class);
						it.putExtra("seq", args[0]);
						it.putExtra("mode", args[1]);
						it.putExtra("to_user_id", args[2]);
						it.putExtra("to_user_name", args[3]);
						it.putExtra("fileName", args[4]);
						startActivity(it);
					}

				} else if (eventName.equals("deleteFriend")) {
					final String seq = args[0];

					// The confirm dialog is built inside a runnable posted to runHandler, not
					// directly inside onEvent.
					runHandler.post(new Runnable() {
						public void run() {
							createMessage("쪽지삭제","목록에서 삭제됩니다", seq);
						}
					});
					
				} else if (eventName.equals("getMyId")) {
					DLog.d(DEBUG_TAG, "getMyId : " + superApp.getMyId());	
					result = superApp.getMyId();

				} else if (eventName.equals("getMyName")) {
					DLog.d(DEBUG_TAG, "getMyName : " + superApp.getMyName());
					result = superApp.getMyName();

				} else if (eventName.equals("getMyImg")) {
					DLog.d(DEBUG_TAG, "getMyImg : " + superApp.getMyImg());
					result = superApp.getMyImg();

				} else if (eventName.equals("configImg")) {
					DLog.d(DEBUG_TAG, "args1 : " + args[0]);

					Intent i = new Intent(HomeActivity.this, ConfigWriteActivity.class);
					i.putExtra("user_id", args[0]);
					startActivity(i);

				} else if (eventName.equals("getUserInfo")) {
					getUserInfo();

				} else if (eventName.equals("openPointShop")) {
					Intent i = new Intent(HomeActivity.this, BuyActivity.class);
					startActivity(i);

				} else if (eventName.equals("openFreePointShop")) {
					Intent i = new Intent(HomeActivity.this, PointActivity.class);
					startActivity(i);

				} else if (eventName.equals("openAd")) {
					openAd();

				} else if (eventName.equals("openChatForm")) {
					Intent i = new Intent(HomeActivity.this, WebChatActivity.class);
					startActivity(i);

				} else if (eventName.equals("openCtAd")) {
					DLog.d(DEBUG_TAG, "########## openCtAd");
	
					Intent i = new Intent(HomeActivity.this, AdViewActivity.class);
					startActivity(i);
					
				} else if (eventName.equals("getSaveMail")) {
					// saveMail and autoLogin only cache the last value read from preferences here;
					// the returned string is what the page receives.
					PreferenceVo prefVo = PreferenceUtil.getInstans(mContext).getPref();
					saveMail = prefVo.getSaveEmail();

					DLog.d(DEBUG_TAG, "getSaveMail : " + saveMail);
					result = saveMail;

				}  else if (eventName.equals("getAutoLogin")) {
					PreferenceVo prefVo = PreferenceUtil.getInstans(mContext).getPref();
					autoLogin = prefVo.getAutoLogin();

					DLog.d(DEBUG_TAG, "getAutoLogin : " + autoLogin);
					result = autoLogin;

				}  else if (eventName.equals("setSaveMail")) {
					DLog.d(DEBUG_TAG, "##setSaveMail : " + args[0]);

					PreferenceUtil.getInstans(mContext).setSaveEmail(args[0]);

				}  else if (eventName.equals("setAutoLogin")) {
					DLog.d(DEBUG_TAG, "##setAutoLogin : " + args[0]);

					PreferenceUtil.getInstans(mContext).setAutoLogin(args[0]);

				} else {
					result = super.onEvent(uiObject, eventName, args);
				}
				return result;

			}
		});
		// The application is loaded after every UI object handler above has been registered.
		momlView.loadApplication("moml/applicationInfo.xml");

		RelativeLayout cardRelative = (RelativeLayout) findViewById(R.id.momlViewCard);
		// The MOML view fills the momlViewCard container in both directions.
		cardRelative.addView(momlView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		setAdsContainer(R.id.ads);
		
		TnkSession.actionCompleted(this);
		TnkSession.setUserName(mContext, superApp.getMyId());
		
		final boolean IS_TEST_MODE = false;
		NASWall.init(this, IS_TEST_MODE);
		
		// The user-info request is deferred by 1000 ms, while onResume's point request goes out
		// immediately.
		getUser_2();
		
		// mode
		Bundle bundle = this.getIntent().getExtras();
		// Extras are checked for null first; with extras present, goMenu replays this same intent
		// through onNewIntent one second later.
		if (bundle != null) {
			mode = this.getIntent().getExtras().getString("mode");
			
			DLog.d(DEBUG_TAG, "########## mode : " + mode);
			goMenu();
		}	

		// Created at the end of onCreate; onBackPressed sends it the delayed what-0 message that
		// resets mFlag.
		backHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what== 0) {
					mFlag = false;
					DLog.d(DEBUG_TAG, "handleMessage mFlag : " + mFlag);
				}
			}
		};
	}
	
	/**
	 * Runs onNewIntent with the current intent 1000 ms after onCreate, so the mode's MOML function
	 * runs after onCreate has returned.
	 */
	private void goMenu() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				onNewIntent(getIntent());
		
			}
		}, 1000);	
	}
	
	private void getUser_2() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getUserInfo();
			}
		}, 1000);	
	}
	
	public void getUserInfo() {
		JSONObject jsonObject;
		JSONObject clientPara;
		String url;

		try {
			jsonObject = new JSONObject();
			clientPara = new JSONObject();
			// The request body has the shape {"clientPara":{"user_id":<my id>}}. The 300 passed
			// below is the code the handler's user-info branch checks.
			url = superApp.HOME_URL + "api/talk/getUserInfo.json";

			clientPara.put("user_id", superApp.getMyId());
			jsonObject.put("clientPara", clientPara);

			new NaoJson(handler, url, HomeActivity.this, false, 300).execute(jsonObject);

		} catch (JSONException e) {
		}
	}
	
	public void getPoint() {
		JSONObject jsonObject;
		JSONObject clientPara;
		String url;

		try {
			jsonObject = new JSONObject();
			clientPara = new JSONObject();
			url = superApp.HOME_URL + "api/talk/getPoint.json";

			clientPara.put("user_id", superApp.getMyId());
			jsonObject.put("clientPara", clientPara);

			// The 400 here is the code the handler's point branch checks; that branch calls
			// setPoint on success.
			new NaoJson(handler, url, HomeActivity.this, false, 400).execute(jsonObject);

		} catch (JSONException e) {
		}
	}
	
	@Override
	public void onResume() {
		DLog.d(DEBUG_TAG, "########## onResume()");
		// Points are requested again on every resume, including the first resume after onCreate.
		getPoint();
		_amanager.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this intent, so the extras read below come
		// from the newest intent.
		setIntent(intent);
		DLog.d(DEBUG_TAG, "########## onNewIntent()");
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			mode = intent.getExtras().getString("mode");
			DLog.d(DEBUG_TAG, "mode : " + mode);

			if ("TALK".equals(mode)) {
				MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.talk.reLoad");

			} else if ("SHOP".equals(mode)) {
				MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.shop.reLoad");

			} else if ("FRIEND_ALL".equals(mode)) {
				MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.message.reLoad");

			} else if ("CONFIG".equals(mode)) {
				MOMLHelper.runFunction(momlView.getRoot(),"function.root.start_navigationContainer.more.reLoad");

			} else if ("FRIEND_NOTI".equals(mode)) {
				// The current menu name is only logged; moveMessage runs whatever it returns.
				String menuName = MOMLHelper.runFunction(momlView.getRoot(),"function.root.getMenuName");
				DLog.d(DEBUG_TAG, "####menuName : " + menuName);

				MOMLHelper.runFunction(momlView.getRoot(),"function.root.moveMessage");
			}
		}
	}

	@Override
	protected void onDestroy() {
		DLog.d(DEBUG_TAG, "#### onDestroy");
		_amanager.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public void finish() {
		DLog.d(DEBUG_TAG, "#### finish");
		super.finish();
	}

	@Override
	public void onPause() {
		DLog.d(DEBUG_TAG, "#### onPause");
		_amanager.onPause(this);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// First press: show the toast, arm the latch and schedule its reset in 2000 ms.
		if (mFlag==false) {
			Toast.makeText(this, "종료하려면 한번 더 눌러주세요", Toast.LENGTH_SHORT).show();
			mFlag = true;
			backHandler.sendEmptyMessageDelayed(0, 2000);

		} else {
			// Second press inside the window: stop the message service, clear the login flag, then
			// show the exit ad screen, which also finishes this activity.
			EndService();
			
			superApp.isLogin = false;
			
			showExitInterstitial();
		
			super.onBackPressed();
		}
	}
	
	public void setAdsContainer(int rid) {
		_amanager.setAdsContainer(rid);
	}
	
	/**
	 * Prepares the "on_exit" interstitial, opens AdActivity and then finishes this activity.
	 */
	private void showExitInterstitial() {
		// TnK 전면.
		TnkSession.prepareInterstitialAd(this, "on_exit");

		Intent intent = new Intent(this, AdActivity.class);
		
		startActivity(intent);
		
		finish();
		
	}

	/**
	 * Same ad steps as the exit path, but this activity stays open.
	 */
	public void openAd() {
		DLog.d(DEBUG_TAG, "#### openAd");
		TnkSession.prepareInterstitialAd(this, "on_exit");
		
		Intent intent = new Intent(this, AdActivity.class);
		startActivity(intent);
	}
	
	public void StartService() {
		Intent intent = new Intent(this, MessageService.class);
		startService(intent);
	}

	public void EndService() {
		Intent intent = new Intent(this, MessageService.class);
		stopService(intent);
	}
	
	
	/**
	 * Confirm dialog for deleting a friend entry. Yes shows the progress dialog and sends the
	 * request, No just cancels the dialog.
	 */
	private void createMessage(String title, String text, final String seq) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton("예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dl, int which) {
				dialog = new ProgressDialog(HomeActivity.this);
				dialog.setMessage("삭제중...");
				dialog.show();

				String url = superApp.HOME_URL + "api/talk/friendUpdate.do";
				// Form fields sent to friendUpdate.do: type DELETE, the signed-in user's id and
				// the entry's seq.
				HashMap msgMap = new HashMap();

				msgMap.put("type", "DELETE");
				msgMap.put("user_id", superApp.getMyId());
				msgMap.put("seq", seq);

				// Code 100 routes the reply to the handler's delete branch, which checks isSuccess
				// and dismisses the progress dialog.
				new Nao(handler, url, HomeActivity.this, 100).execute(msgMap);
			}
		});
		ad.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dl, int which) {
				dl.cancel();
			}
		});
		ad.create();
		ad.show();
	}
	
	public void loadFullInterstitialAd() {
		_amanager.loadFullInterstitialAd(this);
	}
	
	/**
	 * Called from onCreate after _amanager exists and before setAdsContainer binds the ads view.
	 */
	protected void initAds() {
		_amanager.setAdlibKey("YOUR_ADLIB_KEY");
	}

}
