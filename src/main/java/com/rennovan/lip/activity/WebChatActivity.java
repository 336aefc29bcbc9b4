/*
 * Hosts a MOML-rendered chat UI inside an ad-enabled activity and bridges its script events to
 * native code. onCreate loads moml/webchatInfo.xml into a MOMLView and registers a root handler
 * that opens message writing, returns the user's id and switches the keyboard mode. Back presses
 * and pauses ask the MOML root for its current page name, then run root functions such as
 * disconnect, goRoom or goMain depending on that page. onPause does this only when getTopActivity
 * reports that something other than this screen is in front.
 */
package com.rennovan.lip.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rentanix.adlib.AdlibActivity;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.util.DLog;

import java.util.Iterator;
import java.util.List;

import org.fenmevex.moml.component.DefaultUIObjectHandler;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.webkit.pub.core.MOMLWebKit;

public class WebChatActivity extends AdlibActivity {
	private static final String DEBUG_TAG = "##WebChatActivity";
	protected TalkApplication superApp;
	private Context mContext;
	private MOMLView momlView;
	private ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DLog.d(DEBUG_TAG, "########## onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_chat);

		this.superApp = (TalkApplication) getApplicationContext();
		mContext = this;

		this.momlView = new MOMLView(this);
		// The MOML pages reach the server at the app's own address.
		MOMLHelper.setAttribute(momlView.getRoot(), "userVariable.homeUrl", TalkApplication.HOME_URL);

		MOMLWebKit.init(momlView); // WebKit 사용시 필요합니다.

		this.momlView.addUIObjectHandler("root", new DefaultUIObjectHandler() {
			@Override
			public String onEvent(MOMLUIObject uiObject, String eventName, String... args) {
				// args[0] is the target user's id and args[1] their name, so this event must
				// supply at least two arguments or the indexing throws.
				if (eventName.equals("messageWrite")) {
					DLog.d(DEBUG_TAG, "args : " + args[0] + "/"+ args[1]);
					
					// Messaging oneself is refused with a toast; otherwise the same id goes out as
					// both to_user_id and friend_id.
					if(args[0].equals(superApp.getMyId())) {
						Toast.makeText(WebChatActivity.this, "본인입니다", Toast.LENGTH_SHORT).show();
					}else {
						Intent it = new Intent(WebChatActivity.this, MessageWriteActivity.class);
						it.putExtra("to_user_id", args[0]); // 받는사람 아이디
						it.putExtra("friend_id", args[0]);
						it.putExtra("friend_name", args[1]);
						startActivity(it);
					}
					// Returns before the default handler is called, so this event is handled only
					// here.
					return null;
				}else if (eventName.equals("getMyId")) {
					DLog.d(DEBUG_TAG, "getMyId : " + superApp.getMyId()); 
					// Returns the id directly as the event result instead of delegating to the
					// default handler.
					return superApp.getMyId();
				} else if (eventName.equals("softKeyboardUp")) {
					// This branch only changes the input mode and then falls through to the
					// default handler; onPause later sets the mode back to pan.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
				return super.onEvent(uiObject, eventName, args);
			}

		});

		this.momlView.loadApplication("moml/webchatInfo.xml");
		
		LinearLayout cardRelative = (LinearLayout) findViewById(R.id.momlViewCard);
		cardRelative.addView(this.momlView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		setAdsContainer(R.id.ads); 
		setAdsContainer(R.id.ads);
	}
	
	
	@Override
	public void onBackPressed() {
		// Any page other than the three handled below makes back do nothing, since
		// super.onBackPressed is never called.
		String pageName = (String) MOMLHelper.runFunction(momlView.getRoot(), "function.root.getPageName");
		DLog.d(DEBUG_TAG, "####pageName : " + pageName);
		if("roomForm".equals(pageName)) { 
			finish();
		} else if("roomList".equals(pageName)) {
			// Disconnects first, and goMain then navigates home after its delay.
			MOMLHelper.runFunction(momlView.getRoot(), "function.root.disconnect");
			goMain();
		}else if("chatForm".equals(pageName)) { 
			// Leaving a chat needs confirmation, and only the dialog's yes button runs goRoom.
			createMessage("대화종료", "대화를 종료 하시겠습니까?");
		}
		
	}
	
	@Override
	public void onPause() {
		DLog.d(DEBUG_TAG, "#### onPause");
		DLog.d(DEBUG_TAG, "#### onPause : " + getTopActivity());
		// While this screen is still in front, only the default pause runs. If another screen of
		// the package is in front, or null comes back because the front app is outside the
		// package, the chat state is torn down as well.
		if(!"com.rennovan.lip.activity.WebChatActivity".equals(getTopActivity())) {
			super.onPause();
			// Restores pan mode in case softKeyboardUp switched the window to resize.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			String pageName = (String) MOMLHelper.runFunction(momlView.getRoot(), "function.root.getPageName");
			DLog.d(DEBUG_TAG, "####pageName : " + pageName);
			if("roomList".equals(pageName)) {
				MOMLHelper.runFunction(momlView.getRoot(), "function.root.disconnect");
				
 				Toast.makeText(this, "접속끊김", Toast.LENGTH_SHORT).show();
				goMain();
			}else if("chatForm".equals(pageName)) { 
 				// In a chat the user is sent back to the room rather than disconnected.
 				MOMLHelper.runFunction(momlView.getRoot(), "function.root.goRoom");
 				Toast.makeText(this, "채팅방퇴장", Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onPause();
		}
		
	}
	
	private void createMessage(String title, String message) {
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setPositiveButton("예", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				MOMLHelper.runFunction(momlView.getRoot(), "function.root.goRoom");
			}
		});
		ad.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		ad.create();
		ad.show();
	}
	
	private void goMain() {
		// Runs goMain 500 ms after the caller's own work, such as the disconnect just before it,
		// on a Handler bound to the calling thread's looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MOMLHelper.runFunction(momlView.getRoot(), "function.root.goMain");
			}
		}, 500);
	}
	

	
	/**
	 * getRunningTasks(1) yields at most the front task, so the loop runs at most once. The result
	 * is that task's top activity class name, or null when there is no task or the name lacks the
	 * package prefix.
	 */
	public String getTopActivity() {
		String strName = null;
		ActivityManager manager = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = manager.getRunningTasks(1);
		Iterator<ActivityManager.RunningTaskInfo> it = info.iterator();

		while (it.hasNext()) {
			ActivityManager.RunningTaskInfo runningTaskInfo = (ActivityManager.RunningTaskInfo) it.next();
			strName = runningTaskInfo.topActivity.getClassName();
			if (!strName.contains("com.rennovan.lip")) {
				strName = null;
			}
		}
		return strName;
	}
}
