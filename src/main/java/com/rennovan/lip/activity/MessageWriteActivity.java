/*
 * Shows a dimmed popup where the user writes a note to a friend. onCreate asks the server for the
 * user's point balance, and the send button posts the note only when that balance is at least 30
 * and the text is not empty. Both network calls report back through one Handler, keyed by the
 * request code given to NaoJson (100) or Nao (300). A successful send is stored locally through
 * superApp.mDbManager before the popup closes, and the point field is the state shared between the
 * balance reply and the send check.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.nao.Nao;
import com.rennovan.lip.nao.NaoJson;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.ChatMsgVo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageWriteActivity extends Activity implements OnClickListener {

	private static final String DEBUG_TAG = "##MsgWriteActivity";

	private Context mContext;
	private TalkApplication superApp;
	private ProgressDialog dialog = null;
    private EditText msg_write_str;

	/**
	 * Intent extras: to_user_id is stored as the recipient in the local record, while friend_id
	 * and friend_name go into the server request.
	 */
	private String to_user_id ;
	private String friend_id ;
	private String friend_name ;
	
	/**
	 * Kept as a string because it comes straight from the JSON reply; it is parsed with
	 * Integer.parseInt only when the send button is tapped.
	 */
	private String point = "0"; // until getPoint.json answers
	private TextView user_point;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {

	requestWindowFeature( Window.FEATURE_NO_TITLE );   // 제목 숨기기

	// Window attributes are set before super.onCreate and setContentView, so the screen behind is
	// dimmed by 0.7 as the popup appears; requestWindowFeature above also has to precede
	// setContentView.
	WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	layoutParams.dimAmount = 0.7f;
	
	getWindow().setAttributes(layoutParams);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.msg_write);
  
    // getExtras is read without a null check, so this activity must be started with all three
    // extras.
    to_user_id = getIntent().getExtras().getString("to_user_id");
    friend_id = getIntent().getExtras().getString("friend_id");
    friend_name = getIntent().getExtras().getString("friend_name");

    superApp = (TalkApplication) this.getApplicationContext(); 
	mContext = this;
	
	msg_write_str = (EditText) findViewById(R.id.msg_write_str);
	user_point = (TextView) findViewById(R.id.user_msg_point);

	BootstrapButton btn_friend_write = (BootstrapButton) findViewById(R.id.btn_friend_write);
	BootstrapButton btn_msg_out = (BootstrapButton) findViewById(R.id.btn_msg_out);
	btn_msg_out.setOnClickListener(this);
	btn_friend_write.setOnClickListener(this);

	// 포인트구하기 ========================================================
    JSONObject jObject;
    JSONObject sendData;
	try {
		jObject = new JSONObject();
		sendData = new JSONObject();
		String url = TalkApplication.HOME_URL+"api/talk/getPoint.json";
		sendData.put("user_id", superApp.getMyId());
		jObject.put("clientPara", sendData);
		// Request code 100 routes the reply to the balance branch of handler; until it arrives
		// point stays "0", which the send check treats as too low.
		new NaoJson(handler , url, this, false, 100).execute(jObject);    
	} catch (JSONException e) {
		e.printStackTrace();
	}
	// 포인트구하기 ========================================================
  }

	private Handler handler = new Handler() { 
	    public void handleMessage(android.os.Message msg) { 
	    	
	    	DLog.d(DEBUG_TAG, "handler : " + msg);

			// The progress dialog is dismissed for every reply, including the balance reply that
			// never opened one; dialog stays null until the first send.
			if(dialog != null){
				dialog.dismiss();
			}
	    		  
	    	// Only an isSuccess of "01" updates the balance; any other reply keeps the previous
	    	// value, which the send check then uses.
	    	if(msg.what == 100){		// 포인트 조회
	       	  	String isSuccessA = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if("01".equals(isSuccessA)){
					point = Util.jsonParser(msg.obj.toString(), "Result", "point");
					user_point.setText("My Point : " + point);
				}
	      	}else if(msg.what == 200){
	      	}else if(msg.what == 300){			// 쪽지 전송
		       	  	// Both "01" and "02" results save the note and close the popup in the same
		       	  	// way; any other result leaves the popup open, with the dialog already
		       	  	// dismissed.
		       	  	String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
	 				if("01".equals(isSuccess)){
	 					// chat_key and memo are read from the server reply rather than from the
	 					// edit box, so the stored record holds what the server returned.
	 					String chat_key = Util.jsonParser(msg.obj.toString(), "Result", "chat_key");	//key
	 					String memo = Util.jsonParser(msg.obj.toString(), "Result", "memo");	//내용
						
						ChatMsgVo msgVo = new ChatMsgVo();
						
						msgVo.setChat_key(chat_key);
						// The record is given type 1, the current user as sender and to_user_id as
						// recipient, and the device's local time when the reply arrives.
						msgVo.setType((byte) 1);
						msgVo.setMemo(memo);
						msgVo.setFrom_user_id(superApp.getMyId());
						msgVo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
						msgVo.setTo_user_id(to_user_id);
						superApp.mDbManager.setMessage(msgVo);
						
						finish();
						Toast.makeText(mContext, "쪽지 전송 완료" , Toast.LENGTH_SHORT).show();
	 				}else if("02".equals(isSuccess)){
	 					String chat_key = Util.jsonParser(msg.obj.toString(), "Result", "chat_key");	//key
	 					String memo = Util.jsonParser(msg.obj.toString(), "Result", "memo");	//내용
						
						ChatMsgVo msgVo = new ChatMsgVo();
						
						msgVo.setChat_key(chat_key);
						msgVo.setType((byte) 1);
						msgVo.setMemo(memo);
						msgVo.setFrom_user_id(superApp.getMyId());
						msgVo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
						msgVo.setTo_user_id(to_user_id);
						superApp.mDbManager.setMessage(msgVo);
						
						finish();
						Toast.makeText(mContext, "쪽지 전송 완료" , Toast.LENGTH_SHORT).show();
	 				}
	      	}
	    } 
	}; 
  

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    	case R.id.btn_friend_write :
			// The keyboard is hidden first, whichever branch follows.
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
		 	imm.hideSoftInputFromWindow(msg_write_str.getWindowToken(),0); //MainActivitiy로부터 컨텍스트를 받아오지 못한 경우,getWindow().getDecorView().getWindowToken() 이용.
		        
		 	// 포인트검사
		 	int chkPoint = Integer.parseInt(point);
		 	// Sending needs a balance of at least 30: a point of "25" gives 25 < 30 and only shows
		 	// the low-balance toast, while "30" goes on to the content check.
		 	int MaxPoint = Integer.parseInt("30");
		 	if(chkPoint < MaxPoint){
				Toast.makeText(this, "포인트 부족 포인트를 충전하세요!!" , Toast.LENGTH_SHORT).show();
		 	}else{    
				String friendWriteStr = Util.trim(msg_write_str.getText().toString());
		    	if("".equals(friendWriteStr)){
		    		Toast.makeText(this, "내용을 입력 하세요" , Toast.LENGTH_SHORT).show();			
		    	}else{
		    		// The dialog opened here is closed by handler when the request-300 reply
		    		// arrives.
		    		dialog = new ProgressDialog(mContext);
					dialog.setMessage("전송중...");
					dialog.show();

					String url = TalkApplication.HOME_URL+"api/talk/friendWrite.do";
					HashMap<String, String> msgMap = new HashMap<String, String>();
					msgMap.put("user_id", superApp.getMyId());			//아이디
					msgMap.put("friend_id", friend_id);
					msgMap.put("friend_name", friend_name);
					msgMap.put("memo", friendWriteStr);					//내용
					// Nao receives a string map rather than JSON, and request code 300 sends its
					// reply to the send branch of handler.
					new Nao(handler , url, this, 300).execute(msgMap);
		    	}
		 	}
        break;
      
    	case R.id.btn_msg_out:
		 	finish();
		 	break;
    }
  } 

  @Override
  public void onBackPressed() {
    // finish is called directly instead of super.onBackPressed, so the back key only closes the
    // popup.
    finish();
  }


  @Override
  protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
      // Use Theme_Panel to pick up system attribute windowCloseOnTouchOutside
      super.onApplyThemeResource(theme, resid, first);
      // Applied with force set to true after the base theme, so the panel attributes override
      // those of the activity's own theme.
      theme.applyStyle(android.R.style.Theme_Panel, true);
  }
}
