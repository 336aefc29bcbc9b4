/*
 * Background service that consumes a durable queue named after the user's id, bound to the topic
 * exchange "PUSH", through the RabbitMQ client. It stores each chat message and then either
 * broadcasts it to the open chat screen or posts a notification. onStartCommand checks the
 * connection and runs consumerStart: its background step connects through mqttConnect, then
 * onPostExecute starts the listener thread. isConnection, isThread and mListenerThread are shared
 * by the main thread, the AsyncTasks and the listener, and every failure or stop resets them
 * together. A repeating alarm restarts the service through RestartReceiver.
 */
package com.rennovan.lip.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;

import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.activity.HomeActivity;
import com.rennovan.lip.activity.NoticeMsgActivity;
import com.rennovan.lip.receiver.RestartReceiver;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.ChatMsgVo;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.util.List;

@SuppressWarnings("deprecation")
public class MessageService extends Service {

	private static final String DEBUG_TAG = "##MessageService";

	private TalkApplication superApp;

	private Context mContext;

	/** Channel 사용을 위한 변수값 */
	private Connection mConnection = null;
	private Channel mChannel = null;
	private QueueingConsumer	mQueueingConsumer;

	/** consumer Thread에서 사용되는 변수값 */
	private boolean isConnection = false;
	/**
	 * Loop condition of the listener; clearing it only takes effect once the blocked nextDelivery
	 * returns or throws.
	 */
	private boolean isThread = false;
	/**
	 * Non-null while a listener exists; every path that ends the loop nulls it so
	 * mqttListenerMessage can start a new one.
	 */
	private Thread mListenerThread;

	/**
	 * Notification ids: every chat notification reuses NOTIFY_1, so a new chat replaces the
	 * previous one, while notices use NOTIFY_2.
	 */
	private static final int NOTIFY_1 = 0x1001;
	private static final int NOTIFY_2 = 0x1002;

	/** Notification 사용 변수값 */
	private NotificationManager mNotiManager = null;

	/** exchangeDeclare */
	private static final String EXCHANGE_NAME = "PUSH";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		DLog.d(DEBUG_TAG, "##onCreate");

		mContext = this;
		superApp = (TalkApplication) getApplicationContext();

		isConnection = false;

		/** 재시작 알람 등록 */
		registerRestartAlarm(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reconnects when there is no connection, when it is closed, or when isOpen throws.
		if (mConnection == null) {
			isConnection = false;
		} else {
			try {
				if (mConnection.isOpen()) {
					isConnection = true;
				} else {
					isConnection = false;
				}
			} catch (Exception e) {
				isConnection = false;
			}
		}
		if (!isConnection) {
			new consumerStart().execute();
		}

		// START_STICKY has the system recreate the service after it is killed.
		return START_STICKY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		DLog.d(DEBUG_TAG, "##onDestroy");
		// The close runs on an AsyncTask so that its network I/O stays off the main thread.
		new consumerStop().execute();
		super.onDestroy();
	}

	/** 재시작 알람 등록 */
	public void registerRestartAlarm(boolean isOn) {
		Intent intent = new Intent(MessageService.this, RestartReceiver.class);
		intent.setAction(RestartReceiver.ACTION_RESTART_SERVICE);
		// The same intent, request code 0 and flags 0 yield the same PendingIntent, so cancel with
		// isOn false removes the alarm set with isOn true.
		PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (isOn) {
			// First fire 1 second from now, then every 10 seconds of elapsed time, waking the
			// device each time.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 10000, sender);
		} else {
			am.cancel(sender);
		}
	}

	/** mqttConnect : RabbitMqtt에 등록하고, queue를 생성 후 channel을 열어서, queue에 연결을 시킨다. */
	public boolean mqttConnect() {
		// Returns true when already connected, so consumerStart still calls mqttListenerMessage,
		// which does nothing while a listener thread exists.
		boolean SUCCESS = true;

		if (!isConnection) {
			try {
				ConnectionFactory factory = new ConnectionFactory();

				factory.setHost(TalkApplication.IP);
				factory.setPort(TalkApplication.PORT);
				factory.setUsername(TalkApplication.SERVER_USER_ID);
				factory.setPassword(TalkApplication.SERVER_PASSWORD);
				
				/**
				 * HeartBeat를 10초마다 확인하여 연결정보가 끊어졌는지 확인한다.
				 */
				factory.setRequestedHeartbeat(10);

				// 연결을 시작
				mConnection = factory.newConnection();

				// 채널 생성
				mChannel = mConnection.createChannel();

				// exchange 설정
				mChannel.exchangeDeclare(EXCHANGE_NAME, "topic", true);

				// queue 설정 (name, durable, exclusive, autoDelete, Properties)
				String queue = mChannel.queueDeclare(superApp.getMyId(), true, false, false, null).getQueue();

				// prefetch 설정
				mChannel.basicQos(10);

				// queue 바인딩
				mChannel.queueBind(queue, EXCHANGE_NAME, TalkApplication.ROUTING_KEY);

				// channel문 오픈(소비자를 생성 후 소비자를 구독 등록시킨다.)
				mQueueingConsumer = new QueueingConsumer(mChannel);
				// The queue is durable and not auto-deleted, so messages wait on the server while
				// the app is offline. With autoAck false, each delivery stays unacknowledged until
				// the listener's basicAck, and basicQos(10) caps unacknowledged deliveries at 10.
				mChannel.basicConsume(queue, false, mQueueingConsumer);

				// Set before any listener thread exists; consumerStart.onPostExecute starts it
				// afterwards.
				isThread = true;
				isConnection = true;
			} catch (Exception e) {
				// abort discards close errors; the resets let the next onStartCommand retry from
				// scratch.
				if (mConnection != null) {
					mConnection.abort();
					mConnection = null;
				}
				mChannel = null;
				isConnection = false;
				isThread = false;
				mListenerThread = null;
				SUCCESS = false;
			}

			return SUCCESS;
		} else {
			return true;
		}
	}

	/** mqtt message 수신대기 **/
	public void mqttListenerMessage() {
		if (mListenerThread == null) {
			mListenerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (isThread) {
						try {
							// Blocks until a delivery arrives; it throws once the channel or
							// connection shuts down.
							final QueueingConsumer.Delivery delivery = mQueueingConsumer.nextDelivery();
							// The body is decoded with the platform default charset.
							final String message = new String(delivery.getBody());
							final String routingKey = delivery.getEnvelope().getRoutingKey();

							// A message that fails in setMessage is logged and still acked below,
							// so it is never redelivered.
							try {
								setMessage(routingKey, message);
							} catch (Exception e) {
								DLog.e(DEBUG_TAG, "setMessage error : " + e.getMessage());
							}

							mChannel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
						} catch (Exception e) {
							// Any other failure, such as a lost connection, ends the thread and
							// clears the shared state.
							DLog.e(DEBUG_TAG, "mListenerThread error : " + e.getMessage());
							isConnection = false;
							isThread = false;
							mListenerThread = null;
							break;
						}
					}
				}
			});
			mListenerThread.start();
		}
	}

	/**
	 * user receives the routing key and is only logged. A chat body has the form
	 * CHAT|key^sender^text: after the marker is removed, index 0 is the chat key, 1 the sender and
	 * 2 the text. Fewer fields throw out to the listener, which acks anyway.
	 */
	public void setMessage(String user, String msg) {
		DLog.d(DEBUG_TAG, "Message : " + user + ":" + msg);
		// contains, not startsWith: the chat check wins over NOTICE, and bodies matching neither
		// are acked and ignored.
		if (msg.contains("CHAT|")) {
			String[] chatMsgArr = Util.split(msg.replace("CHAT|", ""), "^");
			ChatMsgVo vo = new ChatMsgVo();
			vo.setMemo(chatMsgArr[2]);
			vo.setFrom_user_id(chatMsgArr[1]);
			vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			vo.setTo_user_id(superApp.getMyId());
			vo.setChat_key(chatMsgArr[0]);

			// DB Save
			superApp.mDbManager.setMessage(vo);

			// Activity Call Check
			if ("com.rennovan.lip.activity.ChatActivity".equals(getTopActivity())) {
				// The message is already stored; only when ChatActivity is on top is it broadcast
				// to MessageReceiver instead of notified.
				sendMsgBroadcast(chatMsgArr[1], chatMsgArr[2]);
			} else {
				// chatting notification
				getChatNoti("메세지도착", "메세지가 있습니다", chatMsgArr[1], chatMsgArr[0]);
			}
		} else if (msg.contains("NOTICE")) {
			// logic to notification message
			getNoticeNoti("전체공지가도착했습니다", "전체공지 메세지가 있습니다");
		}
	}

	/**
	 * <pre>
	 * 기    능 : 메세지 수신되면 broadcast
	 * 변    수 : String user, String msg  
	 * </pre>
	 * 
	 * @return void
	 */
	public void sendMsgBroadcast(String user, String msg) {
		Intent intent = new Intent();
		intent.setAction("com.talktalk.MESSAGE");
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtra("msgUser", user);
		intent.putExtra("msgText", msg);
		sendBroadcast(intent);
	}

	/**
	 * <pre>
	 * 기    능 : 활성화된 Activity클래스 네임 가져오기
	 * </pre>
	 * 
	 * @return String
	 */
	public String getTopActivity() {

		String className = null;
		ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
		// Only the top task is asked for. The result stays null when there is no task or its top
		// activity's class name lacks "com.rennovan.lip".
		List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
		for (ActivityManager.RunningTaskInfo runningTaskInfo : info) {
			className = runningTaskInfo.topActivity.getClassName();
			if (!className.contains("com.rennovan.lip")) {
				className = null;
			}
		}

		return className;
	}

	/**
	 * <pre>
	 * 기    능 : notification alarm show
	 * 변    수 : String ticker, String title, String user_id, String seq  
	 * </pre>
	 * 
	 * @return void
	 */
	@SuppressLint("NewApi")
	public void getChatNoti(String ticker, String title, String user_id, String seq) {
		Intent it = new Intent(mContext, HomeActivity.class);
		it.putExtra("mode", "FRIEND_NOTI");
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code is the current time truncated to int, so each notification normally
		// gets its own PendingIntent.
		PendingIntent content = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// API 16 is Jelly Bean: older releases build with getNotification(), newer ones with
		// build(). Both vibrate in the pattern 0, 300, 0, 300 ms and show the current time plus
		// "도착".
		if (android.os.Build.VERSION.SDK_INT < 16) {
			notiUnderJelly(ticker, title, content, NOTIFY_1, R.drawable.chat);
		} else {
			notiOverJelly(ticker, title, content, NOTIFY_1, R.drawable.chat);
		}
	}

	/**
	 * <pre>
	 * 기    능 : notification alarm show
	 * 변    수 : String ticker, String title  
	 * </pre>
	 * 
	 * @return void
	 */
	public void getNoticeNoti(String ticker, String title) {
		Intent it = new Intent(mContext, NoticeMsgActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent content = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT < 16) {
			notiUnderJelly(ticker, title, content, NOTIFY_2, R.drawable.message);
		} else {
			notiOverJelly(ticker, title, content, NOTIFY_2, R.drawable.message);
		}

	}

	/** JELLY_BEAN 이전 Notification 생성 */
	@SuppressLint("NewApi")
	private void notiUnderJelly(String ticker, String title, PendingIntent content, int notiInt, int icon) {
		@SuppressWarnings("deprecation")
		Notification notify = new Notification.Builder(mContext).setTicker(ticker).setAutoCancel(true).setContentTitle(title).setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
				.setContentIntent(content).setSmallIcon(icon).setWhen(System.currentTimeMillis()).setVibrate(new long[] { 0, 300, 0, 300 }).getNotification();

		// notify with an id already showing replaces that notification.
		mNotiManager.notify(notiInt, notify);
	}

	/** JELLY_BEAN and Over JELLY_BEAN Notification 생성 */
	@TargetApi(16)
	private void notiOverJelly(String ticker, String title, PendingIntent content, int notiInt, int icon) {
		Notification notify = new Notification.Builder(mContext).setTicker(ticker).setAutoCancel(true).setContentTitle(title).setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
				.setContentIntent(content).setSmallIcon(icon).setWhen(System.currentTimeMillis()).setVibrate(new long[] { 0, 300, 0, 300 }).build();

		mNotiManager.notify(notiInt, notify);
	}

	/** mqtt 중지 */
	private class consumerStop extends AsyncTask<String, Void, Void> {

		/**
		 * The flags are cleared first so the listener stops. Closing the connection makes its
		 * blocked nextDelivery throw, which ends the thread.
		 */
		protected Void doInBackground(String... Message) {
			try {
				isConnection = false;
				isThread = false;
				mListenerThread = null;
				if (mConnection != null) {
					mConnection.close();
					mConnection = null;
				}
				if (mChannel != null) {
					mChannel.abort();
					mChannel = null;
				}
			} catch (Exception e) {
				// Even when close fails, all state is reset so a later start reconnects.
				mConnection = null;
				mChannel = null;
				isConnection = false;
				isThread = false;
				mListenerThread = null;
			}
			return null;
		}
	}

	/** mqtt 시작 */
	private class consumerStart extends AsyncTask<String, Void, Void> {

		private boolean	SUCCESS	= true;

		protected Void doInBackground(String... Message) {
			try {
				if (!mqttConnect()) {
					SUCCESS = false;
				}
			} catch (Exception e) {
				SUCCESS = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (SUCCESS) {
				// Runs on the main thread after the connection step; it only spawns the listener
				// thread, so nothing blocks here.
				mqttListenerMessage();
			} else {
				// mConnection is null after a failed connect, so the next alarm-driven
				// onStartCommand retries.
				isThread = false;
			}
		}
	}
}
