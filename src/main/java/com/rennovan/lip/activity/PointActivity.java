/*
 * Shows the signed-in user's point balance and opens one of three offer walls where points can be
 * earned. Each time the screen comes to the foreground, getInfo shows a blocking progress dialog
 * and sends a request through NaoJson tagged 200. The reply comes back through handler, which
 * writes the balance into user_point and closes the dialog. The wall opened by point_save_btn also
 * calls getInfo when it closes, so the balance updates without leaving the screen. The dialog
 * field is shared: getInfo creates it and every handler branch dismisses it.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.brabelor.lib.BrabelorSession;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.nao.NaoJson;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;
import com.nextapps.naswall.NASWall;
import com.tnkfactory.ad.AdListView;
import com.tnkfactory.ad.TnkAdListener;
import com.tnkfactory.ad.TnkSession;
import com.tnkfactory.ad.TnkStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends Activity implements View.OnClickListener {
	private static final String DEBUG_TAG = "##PointActivity";
	/**
	 * Activity context used for the progress dialog and for toasts raised from inside handler.
	 */
	private Context mContext;

	/**
	 * Holds the dialog from the most recent getInfo call; each call replaces it with a new
	 * instance.
	 */
	private ProgressDialog dialog = null;

	private TextView user_point;

	protected TalkApplication superApp;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.point);
		mContext = PointActivity.this;

		// Assumes the application class is TalkApplication; superApp supplies the user id for the
		// balance request and for every ad wall session.
		superApp = (TalkApplication) getApplicationContext();

		user_point = (TextView) findViewById(R.id.user_point);
		BootstrapButton point_save_btn = (BootstrapButton) findViewById(R.id.point_save_btn);
		point_save_btn.setOnClickListener(this);

		BootstrapButton point_save_btn2 = (BootstrapButton) findViewById(R.id.point_save_btn2);
		point_save_btn2.setOnClickListener(this);

		BootstrapButton point_save_btn3 = (BootstrapButton) findViewById(R.id.point_save_btn3);
		point_save_btn3.setOnClickListener(this);

		/* 광고관련 */
		BrabelorSession.init(PointActivity.this);
		BrabelorSession.setDebug(true); // 테스트 모드 true 테스트가 아닐때 false 로 해주시길 바랍니다.
		BrabelorSession.setMarket("google");// 설치한 스토어에 따라 google-> 구글 플레이,onestore->
		// 원스토어, tstore->티스토어 로 지정하세요
		BrabelorSession.setUserId(superApp.getMyId()); // 현재접속중인 유저의 아이디를 설정하세요.
	}

	/**
	 * Builds the body {"clientPara":{"user_id":<my id>}} for getUserInfo.json; the reply arrives
	 * in handler with what == 200. It is called from onResume and from the wall's onClose
	 * callback.
	 */
	public void getInfo() {
		dialog = new ProgressDialog(mContext);
		dialog.setMessage("로딩중..");
		dialog.setCancelable(false);
		dialog.show();
		try {
			JSONObject json = new JSONObject();

			JSONObject clientPara = new JSONObject();
			String serverUrl = TalkApplication.HOME_URL + "api/talk/getUserInfo.json";
			clientPara.put("user_id", superApp.getMyId());

			json.put("clientPara", clientPara);

			// The trailing 200 is the message code the handler branches on for this reply.
			new NaoJson(handler, serverUrl, this, false, 200).execute(json);
		} catch (JSONException e) {
			// When building the JSON fails, no request is sent and no reply will dismiss the
			// dialog, so it is closed here.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to the main
	 * looper and can touch views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = "";
			DLog.d(DEBUG_TAG, "handler : " + msg);
			// Reply code 100: on "01" the balance is fetched again through getInfo; any other
			// value shows a toast, and a parse exception shows a different toast.
			if (msg.what == 100) {
				if (dialog != null)
					dialog.dismiss();

				try {
					result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
					if ("01".equals(result)) {
						getInfo();
					} else {
						Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 200) {
				//프로그래스바 종료시
				result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				// "01" in Result.isSuccess marks a successful balance lookup.
				if ("01".equals(result)) {
					Util.jsonParser(msg.obj.toString(), "Result", "user_id");
					String user_point_result = Util.jsonParser(msg.obj.toString(), "Result", "user_score");
					// An empty user_score is shown as zero, e.g. "" becomes "0 Point".
					if ("".equals(user_point_result))
						user_point_result = "0";
					user_point.setText(user_point_result + " Point");
				} else {
					// Any non-"01" result also shows "0 Point" rather than keeping the previous
					// value.
					user_point.setText("0 Point");
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			} else {
				// Any other message code only closes the dialog.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.point_save_btn2:
				Log.d("##PointActivity", "point_save_btn2 click");

				// No close listener is attached to this wall, so the balance refreshes only
				// through onResume.
				NASWall.open(this, superApp.getMyId());

				break;
			case R.id.point_save_btn:
				Log.d("##PointActivity", "point_save_btn click");

				// The static style is reset and filled before the list view is created and shown.
				setTnkStylePopup();
				AdListView adlistView = TnkSession.createAdListView(this, true);
				adlistView.setListener(new TnkAdListener() {

					@Override
					public void onClose(int type) {
						Log.d("tnkad", "#### onClose " + type);
						// Re-reads the balance as soon as the wall closes.
						getInfo();
					}

					@Override
					public void onFailure(int errCode) {
					}

					@Override
					public void onLoad() {
					}

					@Override
					public void onShow() {
						Log.d("tnkad", "#### onShow ");
					}
				});
				adlistView.setTitle("무료포인트적립");
				adlistView.setAnimationType(3, 3);
				adlistView.show(this);

				break;

			case R.id.point_save_btn3:
				Log.d("##PointActivity", "point_save_btn3 click");

				// This wall is also not tied to a callback here; the refresh relies on onResume.
				BrabelorSession.showAdsyncList(this, "무료포인트적립"); // param1:현재 사용중인 Activity
				// param2: 상단바에 표시할 문구를 적으시면 됩니다.

				break;

		}
	}

	@Override
	public void onResume() {
		DLog.d(DEBUG_TAG, "########## onResume()");
		super.onResume();
		// Every return to the foreground re-fetches the balance, including after any wall that
		// runs as a separate screen.
		getInfo();
	}

	@Override
	public void onDestroy() {
		DLog.d(DEBUG_TAG, "#### onDestroy");
		super.onDestroy();
	}

	@Override
	public void finish() {
		DLog.d(DEBUG_TAG, "#### finish");
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * TnkStyle.clear() first drops any earlier settings; the fields are static, so this styling
	 * applies to every later wall in the process, not just this one.
	 */
	private void setTnkStylePopup() {
		TnkStyle.clear();
		TnkStyle.AdWall.background = R.drawable.black_middle_bg;
		TnkStyle.AdWall.Header.background = R.drawable.black_upper_bg;
		TnkStyle.AdWall.Header.textColor = Color.WHITE;
		TnkStyle.AdWall.Header.textSize = 22;

		TnkStyle.AdWall.Footer.background = R.drawable.black_bottom_bg;
		TnkStyle.AdWall.Footer.textColor = Color.WHITE;
		TnkStyle.AdWall.Footer.textSize = 13;

		TnkStyle.AdWall.Item.Title.textSize = 16;
		TnkStyle.AdWall.Item.Subtitle.textColor = 0xFFFF871C;
		TnkStyle.AdWall.Item.Subtitle.textSize = 12;

		TnkStyle.AdWall.Item.Tag.Free.background = R.drawable.az_list_bt_free;
		TnkStyle.AdWall.Item.Tag.Free.textColor = Color.WHITE;

		TnkStyle.AdWall.Item.Tag.Paid.background = R.drawable.az_list_bt_pay;
		TnkStyle.AdWall.Item.Tag.Paid.textColor = Color.WHITE;

		TnkStyle.AdWall.Item.Tag.Web.background = R.drawable.az_list_bt_web;
		TnkStyle.AdWall.Item.Tag.Web.textColor = Color.WHITE;

		TnkStyle.AdWall.Item.Tag.Confirm.background = R.drawable.az_list_bt_install;
		TnkStyle.AdWall.Item.Tag.Confirm.textColor = Color.WHITE;
	}
}
