/*
 * Shows an email and password form, checks the typed values against the email and password passed
 * in the launching intent, and on a match sets the application's isLogin flag and replaces itself
 * with HomeActivity. onCreate reads the intent extras and the stored preference flags first, so
 * setLogin and autoLogin always compare against those extras. The save-email and auto-login
 * checkboxes are written back to PreferenceUtil as "Y" or "N" only on a successful manual login,
 * and any failed comparison resets auto-login to "N". Leaving with the back key also stops
 * MessageService.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.service.MessageService;
import com.rennovan.lip.util.PreferenceUtil;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.PreferenceVo;

public class LoginActivity extends Activity implements OnClickListener {

	private static final String DEBUG_TAG = "##LoginActivity";
	private Context mContext;
	private TalkApplication superApp;
    private ProgressDialog dialog = null;
	private String deviceUid = "";
	
	private CheckBox save_mail_check;
	private CheckBox auto_login_check;
	private BootstrapButton user_login_btn;
	private EditText login_mail;
	private EditText login_pass;
	/**
	 * Form values captured by onClick just before setLogin runs; autoLogin overwrites
	 * login_mail_txt with the intent email instead.
	 */
	private String login_mail_txt = "";
	private String login_pass_txt = "";

	/**
	 * Expected credentials, taken from the launching intent's user_mail and user_pass extras; they
	 * stay empty strings when the intent carries no extras at all.
	 */
	private String userMail = "";
	private String userPass = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);

	mContext = this;
	superApp = (TalkApplication) this.getApplicationContext();

	deviceUid = Util.getDeviceUid(this);
	Log.d(DEBUG_TAG, "user_id : " + deviceUid);

	login_mail = (EditText) findViewById(R.id.login_mail);
	login_pass = (EditText) findViewById(R.id.login_pass);

	user_login_btn = (BootstrapButton) findViewById(R.id.user_login_btn);
	user_login_btn.setOnClickListener(this);
	findViewById(R.id.user_yak1_btn).setOnClickListener(this);
	findViewById(R.id.user_yak2_btn).setOnClickListener(this);
	save_mail_check = (CheckBox) findViewById(R.id.save_mail_check);
	auto_login_check = (CheckBox) findViewById(R.id.auto_login_check);

	Bundle extras = getIntent().getExtras();
	if(extras != null){
		userMail = getIntent().getExtras().getString("user_mail");
		userPass=getIntent().getExtras().getString("user_pass");   
	}
	Log.d(DEBUG_TAG, "userMail : " + userMail);
	
	PreferenceVo prefVo = PreferenceUtil.getInstans(this).getPref();
	Log.d(DEBUG_TAG, "prefVo.getSaveEmail() : " + prefVo.getSaveEmail());
	Log.d(DEBUG_TAG, "prefVo.getAutoLogin() : " + prefVo.getAutoLogin());
	
	// Only a stored "Y" fills in the email field, and it fills it with the intent email rather
	// than a stored one; any other value leaves the field blank and the box unchecked.
	if("Y".equals(prefVo.getSaveEmail())){
		login_mail.setText(userMail);
		save_mail_check.setChecked(true);
	}else{
		save_mail_check.setChecked(false);
	}
	
	// autoLogin runs before the checkbox is updated, and on success it has already started
	// HomeActivity and called finish, so setChecked only changes a screen that is closing.
	if("Y".equals(prefVo.getAutoLogin())){
		autoLogin();
		auto_login_check.setChecked(true);
	}else{
		auto_login_check.setChecked(false);
	}
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.user_login_btn :
    	  // Both values pass through Util.trim before the empty checks and before setLogin
    	  // compares them with the intent values.
    	  login_mail_txt = Util.trim(login_mail.getText().toString());
    	  login_pass_txt = Util.trim(login_pass.getText().toString());

	    	// An empty email is reported before the password is checked, so only one toast shows
	    	// per tap, and setLogin is reached only when both fields are non-empty.
	    	if("".equals(Util.trim(login_mail_txt))){
	    		Toast.makeText(this, "이메일을 입력 하세요" , Toast.LENGTH_SHORT).show();			
	    	}else if("".equals(Util.trim(login_pass_txt))){
	    		Toast.makeText(this, "비밀번호를 입력 하세요" , Toast.LENGTH_SHORT).show();			
	    	}else{
		    	setLogin();
	    	}	      break;
      case R.id.user_yak1_btn :
    	Intent yak1 = new Intent(this, Yk1.class);
        startActivity(yak1);
        overridePendingTransition(R.anim.fade, R.anim.hold);
        break;
      case R.id.user_yak2_btn :
      	Intent yak2 = new Intent(this, Yk2.class);
          startActivity(yak2);
          overridePendingTransition(R.anim.fade, R.anim.hold);
          break;
      }
  }
  
  public void setLogin(){
	 
	Log.d(DEBUG_TAG, "login_mail_txt : " + login_mail_txt);

	// Email and password must both equal the intent values exactly, since String.equals is
	// case-sensitive; either mismatch shows the same error toast and sets auto-login to "N" so the
	// next start shows the form.
	if(userMail.equals(login_mail_txt)){
		
		if(userPass.equals(login_pass_txt)){
			// Checkbox states are saved only on success, so a failed attempt leaves the
			// saved-email preference as it was.
			if(save_mail_check.isChecked() == false){
				PreferenceUtil.getInstans(this).setSaveEmail("N");
			}else{
				PreferenceUtil.getInstans(this).setSaveEmail("Y");
			}
			
			if(auto_login_check.isChecked() == false){
				PreferenceUtil.getInstans(this).setAutoLogin("N");
			}else{
				PreferenceUtil.getInstans(this).setAutoLogin("Y");
			}
			// isLogin is set on the shared application object before HomeActivity starts, and
			// finishing this activity keeps the login screen out of the back stack.
			superApp.isLogin = true;
			Intent it = new Intent(mContext, HomeActivity.class);
			mContext.startActivity(it);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			((Activity)mContext).finish();
		}else{
			PreferenceUtil.getInstans(this).setAutoLogin("N");
			Toast.makeText(this, "로그인정보오류!!" , Toast.LENGTH_SHORT).show();
		}
	}else{
		PreferenceUtil.getInstans(this).setAutoLogin("N");
		Toast.makeText(this, "로그인정보오류!!" , Toast.LENGTH_SHORT).show();
	}
	
 }
  
  public void autoLogin(){
	  // The intent email is compared with its own Util.trim result, so this path never checks a
	  // password; it proceeds unless Util.trim changes the value.
	  login_mail_txt = Util.trim(userMail);	//전달받은 이메일정보
	  Log.d(DEBUG_TAG, "login_mail_txt2 : " + login_mail_txt + "/" + userMail);
	  if(userMail.equals(login_mail_txt)){
			superApp.isLogin = true;
			Intent it = new Intent(mContext, HomeActivity.class);
			mContext.startActivity(it);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			((Activity)mContext).finish();
	  }else{
			// A failed auto-login turns the preference off, so the next launch shows the form
			// instead of retrying.
			PreferenceUtil.getInstans(this).setAutoLogin("N");
			Toast.makeText(this, "로그인정보오류3!!" , Toast.LENGTH_SHORT).show();
	  }
  }
  
	@Override
	public void finish() {
		Log.d(DEBUG_TAG, "#### finish");
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// MessageService is stopped before the activity closes, so backing out of the login screen
		// also ends that service.
		EndService();
		finish();
		super.onBackPressed();
	}
	
	public void EndService(){
        Intent it = new Intent(this, MessageService.class);
        stopService(it);
    }
}
