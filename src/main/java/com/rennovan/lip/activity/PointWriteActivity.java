/*
 * Dialog-styled screen for sending some of the user's points to another user in a chat. onCreate
 * reads the recipient and chat key from the intent extras and requests the current balance (reply
 * code 100). The handler stores that balance in point and caps the seek bar at the lower of the
 * balance and 3000. Moving the seek bar fills the amount field; the send button checks the amount
 * against point before posting the transfer (reply code 200). A successful transfer closes the
 * screen.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.nao.Nao;
import com.rennovan.lip.nao.NaoJson;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;

import java.math.BigInteger;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PointWriteActivity extends Activity implements View.OnClickListener {
	private static final String DEBUG_TAG = "##PointWriteActivity";
	private Context mContext;

	private ProgressDialog dialog = null;

	/**
	 * Both values come from intent extras; seq is sent to the server as chat_key.
	 */
	private String to_user_id;
	private String seq;

	private TextView user_point_now;
	/**
	 * The send check compares against this value, so before the reply arrives an input of "5" is
	 * refused, because 0 < 5.
	 */
	private String point = "0"; // until getPoint.json answers
	private TalkApplication superApp;

	private EditText point_write_str;

	private SeekBar seekBar;

	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set; the window dims what lies
		// behind it to 70%.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.7f;
		getWindow().setAttributes(lpWindow);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.point_write);
		// The intent must carry an extras bundle holding to_user_id and seq.
		to_user_id = getIntent().getExtras().getString("to_user_id");
		seq = getIntent().getExtras().getString("seq");

		superApp = (TalkApplication)getApplicationContext();

		mContext = this;

		point_write_str = (EditText) findViewById(R.id.point_write_str);
		user_point_now = (TextView) findViewById(R.id.user_point_now);
		try {
			JSONObject json = new JSONObject();

			JSONObject clientPara = new JSONObject();
			String serverUrl = TalkApplication.HOME_URL + "api/talk/getPoint.json";
			clientPara.put("user_id", superApp.getMyId());

			json.put("clientPara", clientPara);

			// Balance request; its reply is handled under code 100.
			new NaoJson(handler, serverUrl, this, false, 100).execute(json);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		BootstrapButton btn_chat_point_write = (BootstrapButton) findViewById(R.id.btn_chat_point_write);
		BootstrapButton btn_chat_point_out = (BootstrapButton) findViewById(R.id.btn_chat_point_out);
		btn_chat_point_write.setOnClickListener(this);
		btn_chat_point_out.setOnClickListener(this);

		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// The field mirrors the slider and moves the cursor to the end. The user can still
			// type a larger number, which the send check catches.
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				point_write_str.setText(progresValue + "");
				point_write_str.setSelection(point_write_str.getText().length());
			}
		});
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = "";
			DLog.d(DEBUG_TAG, "handler : " + msg);

			// Only a send creates a dialog, so on the balance reply this check is usually a no-op.
			if (dialog != null)
				dialog.dismiss();

			if (msg.what == 100) {
				result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if ("01".equals(result)) {
					point = Util.jsonParser(msg.obj.toString(), "Result", "point");
					user_point_now.setText("My Point : " + point);

					// Slider range examples: a point of "4500" gives max 3000; "1200" gives max
					// 1200.
					if (Integer.parseInt(point) > 3000) {
						seekBar.setMax(3000);
					} else {
						seekBar.setMax(Integer.parseInt(point));
					}

				} else {
					Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 200) {
				result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if ("01".equals(result)) {
					Toast.makeText(mContext, "포인트 전송 완료", Toast.LENGTH_SHORT).show();

					// The screen closes only on success; after a failed transfer it stays open for
					// another try.
					finish();

				} else {
					Toast.makeText(mContext, "전송 오류!!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_chat_point_write: {
				String msgWriteStr = Util.trim(point_write_str.getText().toString());
				if ("".equals(msgWriteStr)) {
					Toast.makeText(this, "포인트를 입력 하세요", Toast.LENGTH_SHORT).show();
				} else if (new BigInteger(point).compareTo(new BigInteger(msgWriteStr)) < 0) {
					Toast.makeText(this, "포인트 부족 포인트를 충전하세요!!", Toast.LENGTH_SHORT).show();
				} else {
					dialog = new ProgressDialog(mContext);
					dialog.setMessage("전송중...");
					dialog.show(); // 프로그래스 바 출력

					String serverUrl = TalkApplication.HOME_URL + "api/talk/pointWrite.do";

					// Form fields for pointWrite.do: sender, recipient, amount, and chat key.
					HashMap<String, String> msgMap = new HashMap<String, String>();
					msgMap.put("user_id", superApp.getMyId());
					msgMap.put("to_user_id", to_user_id);
					msgMap.put("user_point", msgWriteStr);
					msgMap.put("chat_key", seq);

					// The reply is routed to handler under code 200.
					new Nao(handler, serverUrl, this, 200).execute(msgMap);
				}
				break;
			}
			case R.id.btn_chat_point_out: {
				finish();
				break;
			}
		}
	}

	/**
	 * Back simply closes the screen.
	 */
	public void onBackPressed() {
		finish();
	}

	/**
	 * Theme_Panel is forced on top of whatever theme is applied, giving the panel-style window.
	 */
	protected void onApplyThemeResource(Resources.Theme theme, int resId, boolean first) {
		super.onApplyThemeResource(theme, resId, first);
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
}
