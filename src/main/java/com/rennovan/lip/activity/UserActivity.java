/*
 * Sign-up form that collects nickname, email (prefilled from Util.getEmail), password, a greeting,
 * age and area from spinners, sex from a radio group, and two consent checkboxes. Save checks
 * these in a fixed order and shows a toast for the first one that fails. When all pass, it shows a
 * progress dialog, and setUser sends the values and device details through Nao. The handler
 * dismisses the dialog; on "01" it marks superApp as logged in and opens HomeActivity. Back stops
 * MessageService and closes the screen.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class UserActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	private static final String DEBUG_TAG = "##UserActivity";
	
   private ProgressDialog dialog = null;	
   
   private TalkApplication superApp;
   /**
    * Only logged; the user_id that is sent comes from superApp.getMyId(), not from this value.
    */
   private String deviceUid = "";
   
   private EditText user_name;
   private EditText user_mail;
   private EditText user_pass;
   private EditText user_write_str;
   
   /**
    * Copies of the form values taken at save time; sex starts with the same value the W button
    * sets, so a user who never touches the group sends that value.
    */
   private String user_name_txt = "";
   private String user_mail_txt = "";
   private String user_pass_txt = "";
   private String user_write_txt = "";
   private String user_age_txt = "";
   private String user_area_txt = "";
   private String user_sex_txt = "여";
   
   private Spinner user_age;
   private Spinner user_area;
   
   ArrayAdapter<CharSequence> user_age_spin; 
   ArrayAdapter<CharSequence> user_area_spin;
   
   private RadioButton sex_m;
   private RadioButton sex_w;
   
   private CheckBox check_yk1;
   private CheckBox check_yk2;   
   private BootstrapButton user_save_btn;
   private BootstrapButton user_yak1_btn;
   private BootstrapButton user_yak2_btn;   

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.user);
      
      mContext = this;
      
      superApp = (TalkApplication) getApplicationContext();
      deviceUid = Util.getDeviceUid(this);
      Log.d("##UserActivity","user_id : "+deviceUid);

      user_name = (EditText)findViewById(R.id.user_name);
      user_mail = (EditText)findViewById(R.id.user_mail);
      user_mail.setText(Util.getEmail(this));
      
      user_pass = (EditText)findViewById(R.id.user_pass);
      user_write_str = (EditText)findViewById(R.id.user_write_str);
      
      RadioGroup userSexGroup = (RadioGroup) findViewById(R.id.user_sex);
      // Maps the two button ids to the stored sex value; any other id leaves it unchanged.
      userSexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rgroup, int id) {
				switch(id){
					case R.id.M:
						user_sex_txt="남";
		              break;
					case R.id.W:
						user_sex_txt="여";
		              break;	           
				}					
			}
      });
      
      sex_m = (RadioButton)findViewById(R.id.M);
      sex_w = (RadioButton)findViewById(R.id.W);

      user_age = (Spinner)findViewById(R.id.user_age);
      user_age.setPrompt("나이를 선택하세요.");
      user_age_spin = ArrayAdapter.createFromResource(this, R.array.age,
              android.R.layout.simple_spinner_item);
      user_age_spin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      user_age.setAdapter(user_age_spin);
      user_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> parent, View view,
                  int position, long id) {
        	  // Each selection stores the shown entry's text; the save check compares these texts
        	  // with literal values.
        	  user_age_txt = (String) user_age_spin.getItem(position);
          }
          public void onNothingSelected(AdapterView<?> parent) {
          }
      });

      user_area = (Spinner)findViewById(R.id.user_area);
      user_area.setPrompt("지역을 선택하세요.");
      user_area_spin = ArrayAdapter.createFromResource(this, R.array.area,
              android.R.layout.simple_spinner_item);
      user_area_spin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      user_area.setAdapter(user_area_spin);
      user_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> parent, View view,
                  int position, long id) {
        	  // Same pattern as age: the area text follows the current spinner entry.
        	  user_area_txt = (String) user_area_spin.getItem(position);

          }
          public void onNothingSelected(AdapterView<?> parent) {
          }
      });           
      
      
	  user_save_btn = (BootstrapButton)findViewById(R.id.user_save_btn);
	  user_save_btn.setOnClickListener(this);
	  
      check_yk1 = (CheckBox)findViewById(R.id.check_yk1);
      check_yk2 = (CheckBox)findViewById(R.id.check_yk2);
      user_yak1_btn = (BootstrapButton)findViewById(R.id.user_yak1_btn);
      user_yak1_btn.setOnClickListener(this);
      user_yak2_btn = (BootstrapButton)findViewById(R.id.user_yak2_btn);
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
        	// Only the greeting is stored trimmed; name, email and password are checked after
        	// trimming but sent as typed, so " a " passes and is sent with its spaces.
        	user_write_txt = Util.trim(user_write_str.getText().toString());        	
			user_name_txt = user_name.getText().toString();
			user_mail_txt = user_mail.getText().toString();
			user_pass_txt = user_pass.getText().toString();
			if("".equals(Util.trim(user_name_txt))){
	            Toast.makeText(this,"닉네임을 입력 하세요", Toast.LENGTH_SHORT).show();				
			}else if("".equals(Util.trim(user_mail_txt))){
				 Toast.makeText(this,"이메일을 입력 하세요", Toast.LENGTH_SHORT).show();
			}else if("".equals(Util.trim(user_pass_txt))){
	            Toast.makeText(this,"비밀번호를 입력 하세요", Toast.LENGTH_SHORT).show();	            	            
			}else if("".equals(Util.trim(user_write_txt))){
		        Toast.makeText(this,"가입인사를 입력 하세요", Toast.LENGTH_SHORT).show();		        
			}else if("연령".equals(Util.trim(user_age_txt))){
		        Toast.makeText(this,"나이를 선택 하세요", Toast.LENGTH_SHORT).show();	
			}else if("지역".equals(Util.trim(user_area_txt))){
		        Toast.makeText(this,"지역을 선택 하세요", Toast.LENGTH_SHORT).show();		        
			}else if(!check_yk1.isChecked()) {
		        Toast.makeText(this,"가입 약관에 동의 하세요", Toast.LENGTH_SHORT).show();
			}else if(!check_yk2.isChecked()) {
		        Toast.makeText(this,"개인정보 수집,이용에 동의 하세요", Toast.LENGTH_SHORT).show();	
			} else {
				// The dialog is shown before the request, and the handler dismisses it whatever
				// reply code arrives.
				dialog = ProgressDialog.show(this, "", "DATA 전송중...", true); 
     	        setUser();
			}
			
        	break;
        }		
	}
	
	/**
	 * Builds the sign-up map with fixed save_type "G" and app_type "LT", plus phone number, locale
	 * and version code from Util. superApp.myName is set before the request, so it holds the new
	 * name even if the server rejects it.
	 */
	public void setUser(){
   	 String url = TalkApplication.HOME_URL+"api/talk/insertUser.do";
   	 HashMap<String, String> userMap = new HashMap<String, String>();
   	 userMap.put("user_id",this.superApp.getMyId());
   	 userMap.put("user_name",user_name_txt);
   	 userMap.put("user_mail",user_mail_txt);
   	 userMap.put("user_pass",user_pass_txt);
   	 userMap.put("user_memo",user_write_txt);
   	 userMap.put("user_age",user_age_txt);
   	 userMap.put("user_area",user_area_txt);
   	 userMap.put("user_sex",user_sex_txt);
   	 userMap.put("user_phone",Util.getTelNum(this));
   	 userMap.put("save_type","G");
   	 userMap.put("app_type", "LT");
   	 userMap.put("locale", Util.getLanguage(mContext));
   	 userMap.put("version_code", Util.getVersionCode(mContext));

 	 superApp.myName = user_name_txt;
 	 // Code 100 sends the reply to the handler branch that checks isSuccess.
 	 new Nao(handler,url,this,100).execute(userMap);	 			
   }   
   
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         DLog.d(DEBUG_TAG, "handler : " + msg);

         if(msg.what == 100){
         	if (dialog != null) {
				dialog.dismiss();
			}         	 
            	 try {
            	 String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");
 				if("01".equals(isSuccess)){
 	 				// The login flag is set before HomeActivity starts, and this screen then
 	 				// finishes.
 	 				superApp.isLogin = true;
 					 Intent it = new Intent(mContext, HomeActivity.class);
 					 mContext.startActivity(it);
 					 overridePendingTransition(R.anim.fade, R.anim.hold);
 	 				finish();					
 				}else{
 		             Toast.makeText(mContext,"오류!!", Toast.LENGTH_SHORT).show();          					
 				}
 			} catch (Exception e) {
	            Toast.makeText(mContext,"에러!!", Toast.LENGTH_SHORT).show();
 			}             		
         }else{          
			if (dialog != null) {
				dialog.dismiss();
			}         	 
		}
      }
   
   };
   
	@Override
	public void finish() {
		// Logs every finish, including the calls from onBackPressed and from a successful save.
		Log.d(DEBUG_TAG, "#### finish");
		super.finish();
	}

   @Override
   public void onBackPressed() { 	   
       // MessageService is stopped before the screen closes; super.onBackPressed then runs on an
       // activity that is already finishing.
       EndService();
       finish();
       super.onBackPressed();
   }
   public void EndService(){
       Intent it = new Intent(this, MessageService.class);
	   stopService(it);  	   
   }   
}
