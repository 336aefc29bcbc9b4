/*
 * Shows a one-to-one chat with the user whose id arrives in the launching intent, keeping the
 * messages in a list that the ChatAdapter reads directly. Each resume reloads the messages through
 * DBao, and every load result also tells the server, through Nao, that the room has been read.
 * DBao and Nao replies all come back to one Handler, which tells them apart by their what code. A
 * broadcast receiver is registered while the screen is visible, and incoming messages from the
 * current partner are appended. Messages the user sends are shown at once, saved locally, and then
 * posted to the server.
 */
package com.rennovan.lip.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.db.DBao;
import com.rennovan.lip.nao.Nao;
import com.rennovan.lip.receiver.MessageReceiver;
import com.rennovan.lip.receiver.ReceiverEvent;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.ChatMsgVo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tnkfactory.ad.TnkSession;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class ChatActivity extends ListActivity implements View.OnClickListener, ReceiverEvent
{
	private static final String DEBUG_TAG = "##ChatActivity";
	
	/**
	 * This is the same list object handed to ChatAdapter, so any change here appears on screen
	 * after notifyDataSetChanged.
	 */
	private ArrayList<ChatMsgVo> mDataList;
	private ChatAdapter chatAdapter;

	private Context mContext;
	private TalkApplication superApp;
	
	private MessageReceiver mReceiver;
	
	/**
	 * Overwritten by each sendMsg and addMsg call; it holds the device clock at that moment, not a
	 * server timestamp.
	 */
	private String nowTime = "";
	/**
	 * The room key: it is sent as chat_key in every load, read-mark and send request, and passed
	 * to the photo and point screens.
	 */
	private String seq = "";
	private String mode = "";
	
	private String to_user_id = "";
	private String to_user_name = "";
	private String to_user_file = "";
	
	/**
	 * Only createMessage creates this dialog; the handler and onPause dismiss it when it is
	 * non-null.
	 */
	private ProgressDialog dialog = null;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private ArrayList resultList = null;
	
	/**
	 * Appends the value of the "sendFile" extra as one of the user's own messages (type 1) when
	 * the activity is brought back with a new intent. A value that is blank after Util.trim adds
	 * nothing.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		DLog.d(DEBUG_TAG, "########## onNewIntent()");
		
		String sendFile = Util.trim(intent.getExtras().getString("sendFile"));
		
		if (!"".equals(sendFile))
		{
			ChatMsgVo vo = new ChatMsgVo();
			vo.setChat_key(seq);
			vo.setType((byte)1);
			vo.setMemo(sendFile);
			vo.setFrom_user_id(superApp.getMyId());
			vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			vo.setTo_user_id(to_user_id);
			
			mDataList.add(vo);
			chatAdapter.notifyDataSetChanged();
		}
		
		chatAdapter.notifyDataSetChanged();
		
		super.onNewIntent(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		  // Window features must be requested before setContentView, so this call has to stay
		  // first.
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  	 
		  super.onCreate(savedInstanceState);      
		  setContentView(R.layout.chat);

		  superApp = (TalkApplication)getApplicationContext();
		  mContext = this;
		  
		  // getExtras() is read without a null check, so the launching intent must carry these
		  // extras.
		  seq = getIntent().getExtras().getString("seq");
		  mode = getIntent().getExtras().getString("mode");
		  
		  to_user_id = getIntent().getExtras().getString("to_user_id");
		  to_user_name = getIntent().getExtras().getString("to_user_name");
		  to_user_file = getIntent().getExtras().getString("fileName");
		  
		  String file_name_url = "http://placehold.it/80x100/f7f7f7&text=No Image";
		  
		  // With no profile file name, the placeholder URL set above stays in use; otherwise the
		  // cropped thumbnail path is built from the partner's id and file name.
		  if (!"".equals(Util.trim(to_user_file)))
		    	file_name_url = TalkApplication.HOME_URL + "/upload/talk/" + to_user_id + "/thum/crop_" + to_user_file;
		  
		  // ChatAdapter's constructor reads "seq", "to_user_name" and "file_name_url" from this
		  // map.
		  HashMap adapterMap = new HashMap();
		  
		  adapterMap.put("seq", seq);
		  adapterMap.put("to_user_id", to_user_id);
		  adapterMap.put("to_user_name", to_user_name);
		  adapterMap.put("file_name_url", file_name_url);
		  
		  BootstrapButton msg_send_btn = (BootstrapButton)findViewById(R.id.msg_send_btn);
		  msg_send_btn.setOnClickListener(this);
		  
		  BootstrapButton img_send_btn = (BootstrapButton)findViewById(R.id.img_send_btn);
		  img_send_btn.setOnClickListener(this);
		  
		  BootstrapButton chat_point_submit = (BootstrapButton)findViewById(R.id.chat_point_submit);
		  chat_point_submit.setOnClickListener(this);
		  
		  // Starts empty; onResume fills it through loadData.
		  mDataList = new ArrayList<ChatMsgVo>();
		  chatAdapter = new ChatAdapter(this, R.layout.chat_row1, mDataList, imageLoader, adapterMap);
		  setListAdapter(chatAdapter);
		  
		  TextView chat_user_name = (TextView)findViewById(R.id.chat_user_name);
		  chat_user_name.setText(to_user_name + "님과의 대화");
	}
	
	private void loadData()
	{
		try
		{
			// 채팅 메세지 읽기
		  	HashMap hm = new HashMap();
			hm.put("chat_key", seq);
			
			// The "100" code makes DBao's result arrive in the handler as what == 100, carrying
			// the message list in msg.obj.
			new DBao(handler, mContext, "100").execute(hm);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/*******************************************************************************
	* Desc : Handler
	*******************************************************************************/
	private Handler handler = new Handler()
	{
		// Routes every async reply by its what code: 100 is a message load, 200 is a send or
		// read-mark reply, and 300 is a completed insertShield request.
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 100)
			{
				// Every successful load also marks the room as read on the server, so the read
				// mark follows each resume.
				setMsgRead();
				
				resultList = (ArrayList) msg.obj;
				
				DLog.d(DEBUG_TAG, "resultList : " + resultList.size());
				// Clearing first makes the load replace the list instead of adding to it. This
				// also drops messages that were appended locally since the last load.
				mDataList.clear();
				
				mDataList.addAll(resultList);
				
				chatAdapter.notifyDataSetChanged();
			}
			else if (msg.what == 200)
			{
			}
			else if (msg.what == 300)
			{
				// A completed insertShield request leads back to the home screen in FRIEND_ALL
				// mode and closes this chat.
				Toast.makeText(mContext, "삭제완료", Toast.LENGTH_SHORT).show();
				
				Intent it = new Intent(mContext, HomeActivity.class);
				it.putExtra("mode", "FRIEND_ALL");
				startActivity(it);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
			else
			{
				// Any what value other than 100, 200 or 300 only shows a connection-error toast.
				Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
			}
			
			// Runs after every reply, including the 200 replies from sending and read-marking.
			if (dialog != null) dialog.dismiss();
		}
	};
	
	/**
	 * Posts chat_key to chatMsgUpdate.do. The reply comes back as what 200, which the handler does
	 * nothing with beyond dismissing any dialog.
	 */
	public void setMsgRead()
	{
		String url = TalkApplication.HOME_URL + "api/talk/chatMsgUpdate.do";
		
		HashMap msgMap = new HashMap();
		msgMap.put("chat_key", seq);
		
	    new Nao(handler, url, this, 200).execute(msgMap);
	}
	
	@Override
	public void onResume()
	{
		DLog.d(DEBUG_TAG, "########## onResume()");
		
		// Reloading on every resume picks up messages that arrived while another screen, such as
		// the photo screen, was in front.
		loadData();
		
		// The null check stops a second registration on repeated resumes. onStop clears the field
		// so the next resume registers again.
		if (mReceiver == null)
		{
			mReceiver = new MessageReceiver(this);
			
			IntentFilter iFilter = new IntentFilter("com.talktalk.MESSAGE");
			registerReceiver(mReceiver, iFilter);
		}
		
		chatAdapter.notifyDataSetChanged();
		
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		Log.d(DEBUG_TAG, "onStop()");
		
		if (mReceiver != null)
		{
			try
			{
				unregisterReceiver(mReceiver);
				// An IllegalArgumentException from unregisterReceiver is swallowed, and then the
				// field is not reset.
				mReceiver = null;
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		
		super.onStop();
	}
	
	/*******************************************************************************
	* Desc : Click 처리
	*******************************************************************************/	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.msg_send_btn:
				
				Log.d(DEBUG_TAG, "msg_send_btn click");
				
				EditText msg = (EditText)findViewById(R.id.message_txt);
				
				String msgText = msg.getText().toString();
				
				// Only an exactly empty string is refused; whitespace-only text is still sent.
				if ("".equals(msgText))
				{
					Toast.makeText(mContext, "메세지를 입력 하세요!!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					sendMsg(msgText);
					// The input box is cleared only after sendMsg has returned.
					msg.setText("");
					
					Log.e(DEBUG_TAG, "send msg list");
				}
				
				break;
				
			case R.id.img_send_btn:
				
				DLog.d(DEBUG_TAG, "img_send_btn click");
				
				// The photo screen gets the room key and partner id. A picked file can come back
				// through onNewIntent.
				Intent intent = new Intent(this, ChatPhotoActivity.class);
				intent.putExtra("seq", seq);
				intent.putExtra("to_user_id", to_user_id);
				
				startActivity(intent);
				
				break;
				
			case R.id.chat_point_submit:
				
				DLog.d(DEBUG_TAG, "chat_point_submit click");
				
				Intent intent2 = new Intent(this, PointWriteActivity.class);
				intent2.putExtra("seq", seq);
				intent2.putExtra("to_user_id", to_user_id);
				
				startActivity(intent2);
				
				break;
		}
	}
	
	/**
	 * Shows a yes/no dialog. "Yes" shows a progress dialog and sends insertShield with user_id set
	 * to the partner and friend_id set to the current user. The reply arrives as what 300, which
	 * returns to the home screen.
	 */
	private void createMessage(String title, String text)
    {
    	AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
  		ad.setTitle(title);
  		ad.setMessage(text);
  		
  		ad.setPositiveButton("예", new DialogInterface.OnClickListener()
  		{ 
  			// 확인시 처리 로직
  			@Override
  			public void onClick(DialogInterface dl, int which)
  			{
  				dl.cancel();
  				
  				 // 프로그래스 바
			    dialog = new ProgressDialog(mContext);
	            dialog.setMessage("전송중..");
	            dialog.show();
	           
	            String url = TalkApplication.HOME_URL + "api/talk/insertShield.do";
	    		
	    		HashMap msgMap = new HashMap();
	    		msgMap.put("user_id", to_user_id);
	    		msgMap.put("friend_id", superApp.getMyId());
	    		
	    	    new Nao(handler, url, mContext, 300).execute(msgMap);
	    		
  			}
  		});
  		
  		//답을 안하면 처리 해야 하는 로직
  		ad.setNegativeButton("아니오", new DialogInterface.OnClickListener()
  		{ 
  			@Override
  			public void onClick(DialogInterface dl, int which)
  			{
  				dl.cancel();
  			}
  		});
  		
  		ad.create();
  		ad.show();
    }
	
	/*******************************************************************************
	* Desc : 메세지 보내기
	* @param msg
	* @return void
	*******************************************************************************/	
	public void sendMsg(String msg)
	{
		try
		{
			// Builds the message as type 1, which ChatAdapter draws with the user's own row
			// layout. The message is shown before the server has replied.
			nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			
			ChatMsgVo vo = new ChatMsgVo();
			vo.setChat_key(seq);
			vo.setType((byte)1);
			vo.setMemo(msg);
			vo.setFrom_user_id(superApp.getMyId());
			vo.setReg_date(nowTime);
			vo.setTo_user_id(to_user_id);
			
			mDataList.add(vo);
			
			// DB 저장
			superApp.mDbManager.setMessage(vo);
			
			chatAdapter.notifyDataSetChanged();
			
			String url = TalkApplication.HOME_URL + "api/talk/insertChatMsg.do";
			
			HashMap msgMap = new HashMap();
			msgMap.put("chat_key", seq);
			msgMap.put("from_user_id", superApp.getMyId());
			msgMap.put("to_user_id", to_user_id);
			msgMap.put("file_name", "");
			msgMap.put("memo", msg);
    		
		    // The reply arrives as what 200 and only dismisses a pending dialog. A server failure
		    // produces the generic error toast; the row is not removed.
		    new Nao(handler, url, this, 200).execute(msgMap);
		}
		catch (Exception e)
		{
			Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
		}
	}
	
	/*******************************************************************************
	* Desc : 메세지 리스트 추가
	* @param msg
	* @return void
	*******************************************************************************/	
	public void addMsg(String user, String msg)
	{
		try
		{
			// Appends an incoming message as type 0, the partner's row layout, using the device
			// time of arrival. No chat_key is set on it.
			nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			
			ChatMsgVo vo = new ChatMsgVo();
			vo.setType((byte)0);
			vo.setMemo(msg);
			vo.setFrom_user_id(user);
			vo.setReg_date(nowTime);
			vo.setTo_user_id(superApp.getMyId());
    		  
			mDataList.add(vo);
			
			chatAdapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
		}
	}

	/*******************************************************************************
	* Desc : onDestroy
	*******************************************************************************/	
	@Override
	protected void onDestroy()
	{
		Log.d(DEBUG_TAG, "#### onDestroy");
		
		super.onDestroy();
	}
	
	/*******************************************************************************
	* Desc : Finish
	*******************************************************************************/
	@Override
	public void finish()
	{
		Log.d(DEBUG_TAG, "#### finish");
		
		super.finish();
	}
	 
	/*******************************************************************************
	* Desc : onPause
	*******************************************************************************/
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Dismissing here keeps the progress dialog from outliving the visible screen.
		if (dialog != null) dialog.dismiss();
	}
	
	/**
	 * Implement the logic here for when the user presses the back key
	 */
	@Override
	public void onBackPressed()
	{
		// ## 전면광고 로드
		TnkSession.prepareInterstitialAd(this, "on_exit");
        
        AlertDialog.Builder mAlert = new AlertDialog.Builder(this);
        mAlert.setMessage("대화를 종료합니다").setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// superApp.page is set to "1" before leaving the chat.
            	superApp.page = "1";
            	showExitInterstitial();
            }
        }).setNegativeButton("취소", null).show();
	}

	/*******************************************************************************
	* Desc : Receiver
	* @param msgMap
	* @return void
	*******************************************************************************/
	@Override
	public void onMyEvent(HashMap msgMap)
	{ 
		Log.d(DEBUG_TAG, "msgMap = " + msgMap);
		
		String msgUser = (String)msgMap.get("msgUser");
		
		Log.d(DEBUG_TAG, "to_user_id = " + to_user_id);
		
		// Only broadcasts from the current partner are shown. Messages from other senders are
		// ignored on this screen.
		if (to_user_id.equals(msgUser))
		{
			String msgText = (String)msgMap.get("msgText");
			addMsg(msgUser, msgText);   
		}
	}
	
	/*******************************************************************************
	* Desc : 채팅 나가기 전면광고
	* @return void
	*******************************************************************************/
	private void showExitInterstitial()
	{
		// Opens AdChatActivity and closes this chat, so pressing back on the ad screen does not
		// return here.
		Intent intent = new Intent(this, AdChatActivity.class);
		startActivity(intent);
		finish();
	}
}
