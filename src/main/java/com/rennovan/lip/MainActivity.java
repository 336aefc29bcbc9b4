/*
 * Serves as the startup screen: after a network check it asks the server whether this build may
 * run, then looks up the device's user, and finally opens UserActivity or LoginActivity or shows a
 * closing alert. Both requests go through NaoJson with the shared handler, and the integer passed
 * to NaoJson (100 or 200) comes back as msg.what, so the handler can tell the replies apart.
 * login() is only sent from the 100 branch, so the user lookup always follows a version reply. The
 * progress dialog opened in onCreate stays up across both requests.
 */
package com.rennovan.lip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.rentanix.adlib.AdlibActivity;
import com.rennovan.lip.activity.LoginActivity;
import com.rennovan.lip.activity.UserActivity;
import com.rennovan.lip.nao.NaoJson;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;
import com.tnkfactory.ad.TnkSession;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AdlibActivity {
	private final static String DEBUG_TAG = "##MainActivity";

	/**
	 * Parsed in onCreate. It is compared with the server's app_version and sent to getUser.json as
	 * a string.
	 */
	private int versionCode;
	
	/**
	 * Set only when the server reports a newer version, and read by the "yes" button in
	 * createMessage; otherwise it stays empty.
	 */
	private String app_url = "";

	private TalkApplication superApp;
	
	private Context mContext;

	/**
	 * Stays null when the network check fails, because only the else branch shows it; every
	 * dismiss below checks for null for that reason.
	 */
	private ProgressDialog dialog = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		superApp = ((TalkApplication) this.getApplicationContext());
		mContext = MainActivity.this;
		setContentView(R.layout.activity_main);
		// A result of -1 means no connection: no request is sent, and the alert's OK button ends
		// the activity.
		if (Util.netCheck(this) == -1) {
			createDialog("네트워크연결오류", "WiFi, 3G 설정후 사용가능 합니다!!");
		} else {
			dialog = ProgressDialog.show(this, "", "로딩중...", true);
			// 앱시작체크
			TnkSession.applicationStarted(this);
			// Integer.parseInt throws NumberFormatException if the version string is not numeric.
			versionCode = Integer.parseInt(Util.getVersionCode(mContext));

			// 버전체크및 사용가 체크를 한다..
			versionCheck();
		}
	}

	// 버전 업데이트 해야 하는지 체크
	public void versionCheck() {

		try {
			JSONObject jsonObject = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String url = superApp.HOME_URL + "api/talk/versionCheck.json";

			clientPara.put("market_type", superApp.MARKET_TYPE);
			clientPara.put("app_type", superApp.APP_TYPE);

			jsonObject.put("clientPara", clientPara);

			// The tag 100 marks the version-check reply for the handler.
			NaoJson json = new NaoJson(handler, url, this, false, 100);
			json.execute(jsonObject);

		} catch (JSONException e) {

		}

	}

	// 로그인 버전체크 사용자체
	public void login() {

		try {
			JSONObject jsonObject = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String url = superApp.HOME_URL + "api/talk/getUser.json";
			clientPara.put("user_id", superApp.getMyId());
			clientPara.put("version_code", versionCode+"");
			clientPara.put("app_type", superApp.APP_TYPE);
			jsonObject.put("clientPara", clientPara);

			// The tag 200 marks the user-lookup reply for the handler.
			NaoJson json = new NaoJson(handler, url, this, false, 200);
			json.execute(jsonObject);

		} catch (JSONException e) {

		}
	}

	// 버전체크및 사용자 체크
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			if (msg.what == 100) {
				String isSuccess = Util.jsonParser(msg.obj.toString(),
						"Result", "isSuccess");

				// The version check counts "01" as success, while the user lookup below expects
				// "00".
				if ("01".equals(isSuccess)) { // 정상일때
					int app_version = Integer.parseInt(Util.jsonParser(
							msg.obj.toString(), "Result", "app_version"));
					String use_yn = Util.jsonParser(msg.obj.toString(),
							"Result", "use_yn"); // 버전체크를 할지 말지
													// (Y:체크함)

					DLog.d(DEBUG_TAG, "versionCode : " + versionCode);
					DLog.d(DEBUG_TAG, "app_version : " + app_version);
					DLog.d(DEBUG_TAG, "app_url : " + app_url);
					DLog.d(DEBUG_TAG, "use_yn : " + use_yn);

					if ("Y".equals(use_yn)) {
						// With local 5 and server 6, the update prompt is shown; with 6 or 7,
						// login proceeds. When reached, the else-if condition is always true.
						if (versionCode >= app_version) { // 버전이 같거나 높으면 로그인
							login();
						} else if (versionCode < app_version) { // 버전이 현재 버전보다 높다면
																// 업데이트 하라고 메세지를
																// 준다.
							app_url = Util.jsonParser(msg.obj.toString(),
									"Result", "app_url");
							DLog.d(DEBUG_TAG, "app_url2 : " + app_url);
							createMessage("알림", "최신버전으로업데이트하세요!!");
						}
					} else { // 버전체크를 하지 않는다.
						login();
					}

				} else { // 연결에러
					// Any code other than "01" ends the intro screen.
					Toast.makeText(mContext, "서버연결에러",
							Toast.LENGTH_SHORT).show();
					((Activity) mContext).finish();
				}

			} else if (msg.what == 200) {
				String isSuccess = Util.jsonParser(msg.obj.toString(),
						"Result", "isSuccess");

				// The dialog is dismissed before routing, so every outcome of the lookup clears
				// it.
				if (dialog != null)
					dialog.dismiss();

				if ("00".equals(isSuccess)) { // 정상적이다...메인으로 이동하기
					Intent it = new Intent(mContext, UserActivity.class);
					mContext.startActivity(it);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					((Activity) mContext).finish(); // 인트로 화면 종료
				} else { // error 체크
					String use_yn = Util.jsonParser(msg.obj.toString(),
							"Result", "use_yn");

					// When the lookup fails, use_yn picks the case: "X" closes the app, "Y" goes
					// to login with the server's stored mail and password, and anything else
					// closes the app.
					if ("X".equals(use_yn)) { // 영구정지 사용자
						createDialog("경고", "영구정지회원 프로그램을 종료 합니다.");
					} else if ("Y".equals(use_yn)) { // 로그인 화면으로 이동
						String user_mail = Util.jsonParser(msg.obj.toString(),
								"Result", "user_mail");
						String user_pass = Util.jsonParser(msg.obj.toString(),
								"Result", "user_pass");
						Intent it = new Intent(mContext, LoginActivity.class);
						it.putExtra("user_mail", user_mail);
						it.putExtra("user_pass", user_pass);
						mContext.startActivity(it);
						overridePendingTransition(R.anim.fade, R.anim.hold);
						((Activity) mContext).finish(); // 인트로 화면 종료

					} else { // 잘못된 경로
						createDialog("경고", "잘못된 경로로 접속.");
					}

				}

			} else {
				// Any tag other than 100 or 200 is treated as a connection failure.
				Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
				if (dialog != null)
					dialog.dismiss();
				((Activity) mContext).finish();
			}
		}
	};

	/**
	 * Both buttons end the activity; "yes" also opens app_url through ACTION_VIEW.
	 */
	private void createMessage(String title, String msg) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(msg);
		ad.setPositiveButton("예", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(app_url));
				startActivity(intent);
			}
		});

		ad.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});

		ad.create();
		ad.show();
	}

	private void createDialog(String title, String msg) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(msg);
		ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		ad.create();
		ad.show();
	}

	@Override
	public void finish() {
		if (dialog != null)
			dialog.dismiss();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		Log.d(DEBUG_TAG, "#### onDestroy");
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

}
