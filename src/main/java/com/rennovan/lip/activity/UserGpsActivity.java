/*
 * Collects a sign-up profile (nickname, greeting, age, sex) and two consent checkboxes, checks
 * them, and posts them to the server's insertUser endpoint. onCreate wires the views and
 * listeners, which keep the sex and age choices in fields as the user changes them. onClick reads
 * the text fields only when Save is pressed, runs its checks in order and stops at the first
 * failure. setUser hands the fields to Nao with the handler and request code 100, and the handler
 * dismisses the progress dialog and opens HomeActivity only when the reply carries success code
 * "01".
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.nao.Nao;
import com.rennovan.lip.service.MessageService;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;

import java.util.HashMap;

public class UserGpsActivity extends Activity implements View.OnClickListener {
	private static final String DEBUG_TAG = "##UserActivity";
	private TalkApplication superApp;
	private Context mContext;
	private ProgressDialog dialog = null;

	private String deviceUid = "";
	private String user_name_txt = "";
	private String user_write_txt = "";
	private String user_age_txt = "";
	/**
	 * Starts at the same value the W button sets, so a save made without touching the radio group
	 * sends this value; the group listener overwrites it on each change.
	 */
	private String user_sex_txt = "여";

	private EditText user_name;
	private EditText user_write_str;
	private Spinner user_age;
	private RadioButton sex_m;
	private RadioButton sex_w; 

	private CheckBox check_yk1;
	private CheckBox check_yk2;

	private BootstrapButton user_save_btn;

	private BootstrapButton user_yak1_btn;
	private BootstrapButton user_yak2_btn;
	
	ArrayAdapter<CharSequence> user_age_spin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_gps);
		
		mContext = this;

		// 설정 초기화 및 화면에 따라 처리
		this.superApp = (TalkApplication) getApplicationContext();
		deviceUid = Util.getDeviceUid(this);
		Log.d(DEBUG_TAG, "user_id : " +deviceUid );

		user_name = (EditText) findViewById(R.id.user_name);
		user_write_str = (EditText) findViewById(R.id.user_write_str);
		RadioGroup userSexGroup = (RadioGroup) findViewById(R.id.user_sex);
		userSexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rgroup, int id) {
				// Only the M and W ids change the value; any other checked id, including -1 when
				// the group is cleared, leaves the previous value in place.
				switch (id) {
					case R.id.M:
						user_sex_txt = "남";
						break;
		
					case R.id.W:
						user_sex_txt = "여";
						break;
				}
			}
		});
	
		sex_m = (RadioButton) findViewById(R.id.M);
		sex_w = (RadioButton) findViewById(R.id.W);
	
		user_age = (Spinner)findViewById(R.id.user_age); 

		user_age.setPrompt("나이를 선택하세요.");
		this.user_age_spin = ArrayAdapter.createFromResource(this, R.array.age, android.R.layout.simple_spinner_item);       
		user_age_spin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      	user_age.setAdapter(user_age_spin);   
    	user_age.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the label text of the chosen item, not its position, because the save
				// check compares this text against the placeholder label.
				user_age_txt = (String) user_age_spin.getItem(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
          });  
    	
		user_save_btn = (BootstrapButton) findViewById(R.id.user_save_btn);
		user_save_btn.setOnClickListener(this);
		
		
		// 약관관련
		check_yk1 = (CheckBox) findViewById(R.id.check_yk1);
		check_yk2 = (CheckBox) findViewById(R.id.check_yk2); 
		
		user_yak1_btn = (BootstrapButton) findViewById(R.id.user_yak1_btn);
		user_yak1_btn.setOnClickListener(this);
		user_yak2_btn = (BootstrapButton) findViewById(R.id.user_yak2_btn);
		user_yak2_btn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_yak1_btn:
			    Intent i = new Intent(this, Yk1.class);
			    startActivity(i);
			    overridePendingTransition(R.anim.fade, R.anim.hold);
				break;
			case R.id.user_yak2_btn:
				Intent i2 = new Intent(this, Yk2.class);
				startActivity(i2);
				overridePendingTransition(R.anim.fade, R.anim.hold);
 				break;
			case R.id.user_save_btn:
				
				// Both text inputs are read here at save time, unlike sex and age, which the
				// listeners track as they change.
				user_write_txt = Util.trim(user_write_str.getText().toString());
				user_name_txt = user_name.getText().toString();

				
				// The checks run in this order, and the first failure shows its toast and returns,
				// so no dialog appears and nothing is sent; a nickname of only spaces counts as
				// empty.
				if("".equals(Util.trim(user_name_txt))) {
					Toast.makeText(this, "닉네임을 입력 하세요", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if("".equals(Util.trim(user_write_txt))) {
					Toast.makeText(this, "가입인사를 입력 하세요", Toast.LENGTH_SHORT).show();
					return;
				}
				// Only the exact placeholder label "연령" is rejected here; any other stored text
				// passes this check.
				if ("연령".equals(Util.trim(user_age_txt))) {
					Toast.makeText(this, "나이를 선택 하세요", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!(check_yk1.isChecked())) {
					Toast.makeText(this, "가입 약관에 동의 하세요", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!(check_yk2.isChecked())) {
					Toast.makeText(this, "개인정보 수집,이용에 동의 하세요", Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog is indeterminate and stays up until the handler receives a message
				// and dismisses it.
				dialog = ProgressDialog.show(this, "", "DATA 전송중...", true);
				setUser();
				break;
		}
	}
	
	public void setUser() {

		// user_id comes from the application's stored id, not from the deviceUid read in onCreate.
		String url = TalkApplication.HOME_URL + "api/talk/insertUser.do";
		HashMap params = new HashMap();
		params.put("user_id", this.superApp.getMyId());
		params.put("user_name", user_name_txt);
		params.put("user_memo", user_write_txt);
		params.put("user_age", user_age_txt);
		params.put("user_sex", user_sex_txt);
		
		params.put("user_phone", Util.getTelNum(this));
		params.put("user_mail", Util.getEmail(this));
		// save_type and app_type are the same for every request sent from this screen.
		params.put("save_type", "G");
		params.put("app_type", "LT");
		params.put("version_code", Util.getVersionCode(mContext));
		// Code 100 is passed to Nao along with the handler, and the handler treats a message whose
		// what is 100 as this request's reply.
		new Nao(handler, url, this, 100).execute(params);
	}

	@Override
	public void finish() {
		Log.d(DEBUG_TAG, "#### finish");
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Stops MessageService before leaving, so backing out of sign-up also ends that service.
		EndService();
		finish();
		super.onBackPressed();
	}
	
	public void EndService() {
		Intent it = new Intent(this, MessageService.class);
		stopService(it);
	}

	/**
	 * Created during field initialisation on the activity's thread, so its messages run on that
	 * thread and can show toasts and start activities.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			if (msg.what == 100) {
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					// Reads the isSuccess value inside the Result object of the reply text; a null
					// obj throws here, and the catch below turns that into the error toast.
					String isSuccess = Util.jsonParser(msg.obj.toString(),"Result","isSuccess");  
					
					if("01".equals(isSuccess)) {
						Intent it = new Intent(mContext, HomeActivity.class);
						mContext.startActivity(it);
						overridePendingTransition(R.anim.fade, R.anim.hold);
						// Finishing removes the sign-up screen from the back stack once
						// HomeActivity has been started.
						finish();
					} else {
						Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();
				} 
			
			} else {
				// Any other message code still dismisses the dialog, but it shows no feedback and
				// leaves the user on the form.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};
	};

}
