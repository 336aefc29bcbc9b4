/*
 * Exposes phone functions to MOML scripts under the name "device": it opens dialer, browser, mail
 * and messaging activities, sends SMS, shows toasts and system dialogs, reads device identifiers
 * and writes logs. getObjectApiInfo builds the table of script-callable methods once and keeps it
 * in a static field. systemPopup splits each button label at its first colon into text and script.
 * It builds an AlertDialog whose listeners receive this object and run the script part back
 * through runScriptOn and runScript inside a shared ScriptContext. Permission-guarded reads first
 * ask MOMLContext.requestPermission, and failures are reported with setError instead of being
 * thrown.
 */
package org.fenmevex.moml.framework.pub.object;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.fenmevex.moml.core.framework.DeviceSetup;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.Log2;
import org.fenmevex.moml.core.framework.SingleButtonListener;
import org.fenmevex.moml.core.framework.TwoButtonPositiveListener;
import org.fenmevex.moml.core.framework.TwoButtonNegativeListener;
import org.fenmevex.moml.core.framework.ThreeButtonPositiveListener;
import org.fenmevex.moml.core.framework.ThreeButtonNeutralListener;
import org.fenmevex.moml.core.framework.ThreeButtonNegativeListener;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLLogHandler;
import org.fenmevex.moml.framework.pub.core.MOMLScriptManager;
import org.fenmevex.moml.framework.pub.core.ScriptContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * device 클래스
 *
 */
public class MOMLDevice extends DeviceBase {
	
	public static final String CLASS_NAME = MOMLDevice.class.getName();
	
	/**
	 * Static, so every MOMLDevice instance and caller shares the one frame last passed to
	 * setTopWindow; it stays null until then.
	 */
	private static FrameLayout topWindow = null;
	/**
	 * object api 정보
	 */
	public static ObjectApiInfo objApiInfo = null;
	
	public MOMLDevice(MOMLContext momlContext) {
		super(momlContext);
		getMomlContext().getId();

		DeviceSetup.init(getWindowContext());		
	}
	
	/**
	 * runScript 의 call, script 값이 null 이 아니면 수행한다. 
	 * @param scriptContext
	 * @param sCode
	 */
	private void runScript(ScriptContext scriptContext, String sCode) {
		// begin and end run even when sCode is null or empty, so a button with no script still
		// opens and closes the script context exactly once.
		scriptContext.begin();
		if(sCode != null && sCode.length() > 0) {
			MOMLScriptManager scriptMgr = new MOMLScriptManager();
			scriptMgr.parserResultStr(getMomlContext().getId(), scriptContext, sCode);
		}
		scriptContext.end();
	}
	
	/**
	 * systemPopup 에서 버튼 스크립트 처리를 위한 static 메소드
	 * @param device
	 * @param scriptContext
	 * @param sCode
	 */
	public static void runScriptOn(MOMLDevice device, ScriptContext scriptContext, String sCode) {
		// runScript is private, so the button listener classes, which systemPopup hands this
		// device when it builds the dialog, call this static method to reach it.
		device.runScript(scriptContext, sCode);
	}
	
	/**
	 * systemPopup의 버튼에서 버튼문자와 script를 분리한다. 
	 * @param text
	 * @return
	 */
	private static String[] splitButtonText(String text) {
		// Splits at the first colon only: "Save:doSave()" gives {"Save", "doSave()"}, "A:b:c"
		// gives {"A", "b:c"}, and "OK" with no colon gives {"OK", null}, which systemPopup treats
		// as a button without a script.
		String[] similarStr = {null, null};
		int idx = text.indexOf(":");
		if(idx >= 0) {
			similarStr[0] = text.substring(0, idx);
			similarStr[1] = text.substring(idx + 1);
		} else {
			similarStr[0] = text;
		}
		return similarStr;
	}
	
	
	/**
	 * ObjectApiInfo 를 resurn 한다.
	 *  
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		// Built on the first call and cached in the public static field, so later calls return the
		// same object; the superclass rather than MOMLDevice itself is passed to
		// createObjectApiInfo.
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("device",		//api 이름
					"1.1.0",
					"1.0.0",
					"",
					MOMLDevice.class.getSuperclass());
			
			// The integer equals the Java method's argument count, not counting a leading
			// CallContext: the two systemPopup entries are the only ones passing true, and they
			// are the overloads that take a CallContext followed by five strings or one string.
			// sms and log likewise register each overload separately by its count.
			objApiInfo.registerMethod("systemPopup", null, true, 5, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("systemPopup", null, true, 1, "1.1.4", "1.1.4", "");
			objApiInfo.registerMethod("toastPopup", null,1, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("web", null,1, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("tel", null,1, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("mail", null,1, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("sms", null,1, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("sms", null,3, "1.0.6", "1.0.6", "");
			objApiInfo.registerMethod("log", null,1, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("log", null,2, "1.1.0", "1.1.0", "");
			// Both deviceId and id name getDeviceId as their second argument, whereas the other
			// entries pass null and have a Java method carrying the script name itself.
			objApiInfo.registerMethod("deviceId", "getDeviceId", 0, "1.1.0", "1.1.0", "1.1.0");
			objApiInfo.registerMethod("id", "getDeviceId", 0, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("model", null, 0, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("product", null, 0, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("manufacturer", null, 0, "1.1.0", "1.1.0", "");
			
			objApiInfo.registerMethod("phoneNumber", null, 0, "1.1.2", "1.1.2", "");
			
			//*******권한 관련 API********//
			objApiInfo.registerMethod("requestPermission", null, 1, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("getPermissionStatus", null, 1, "1.1.8", "1.1.8", "");
		}
		return objApiInfo;
	}
	
	public static FrameLayout getTopWindow() {
		return topWindow;
	}

	public static void setTopWindow(FrameLayout topWindow) {
		MOMLDevice.topWindow = topWindow;
	}

	@Override
	public String getDefaultName() {
		// Returns the same name under which getObjectApiInfo registers this API.
		return "device";
	}

	/**
	 * 단말기 id를 반환한다. 
	 * 단말기 id를 가져오지 못하면 ANDROID_ID 값을 반환한다. 
	 * @return 단말기 id / id를 가져오지 못하는 경우엔 ANDROID_ID
	 */
	public String getDeviceId() {
		String id = "";
		TelephonyManager tManager = (TelephonyManager) getMomlContext().getMomlView().getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// If the permission request returns false, the telephony read is skipped and id stays
		// empty, so the ANDROID_ID fallback below supplies the value.
		if(getMomlContext().requestPermission("android.permission.READ_PHONE_STATE", "deviceId.permission")) {
			try {
				id = tManager.getDeviceId();
		
				// 모두 0 으로 된 id 는 유효하지 않은 값으로 본다
				int p = 0;
				for(; p < id.length(); p++) {
					if(id.charAt(p) != '0') {
						break;
					}
				}
				if(p > 0 && p == id.length()) {
					id = "";
				}
			} catch(Exception e) {
				// The failure is recorded on the context but not rethrown, and execution continues
				// to the ANDROID_ID fallback below.
				e.printStackTrace();
				getMomlContext().setError("unknown", null, e.getMessage());
			}
		}

		// Reached after a denied permission, an all-zero id or a failed read; the Settings.Secure
		// ANDROID_ID string then replaces the empty id.
		if(!MOMLMisc.isNotEmpty(id)) {
			id = Settings.Secure.getString(
					getMomlContext().getMomlView().getContext().getContentResolver(),
					Settings.Secure.ANDROID_ID
					); 
		}
		
		return id;
	}

	public String getPermissionStatus(String permission) {
		return getMomlContext().getPermissionStatus(permission);
	}
	
	/**
	 * 로그를 출력한다. tag 는 "MOML" 로 고정한다. 
	 * @param msg
	 */
	public void log(String msg) {
		log("MOML", msg);
	}
	
	/**
	 * 로그를 출력한다. 
	 * @param type
	 * @param msg
	 */
	public void log(String type, String msg) {
		// The message first goes to MOMLLogHandler with source "device", and is then written
		// through Log2 with type used as the tag.
		MOMLLogHandler.notifyLog("device", type, msg);
		Log2.log(type, msg);
	}
	
	/**
	 * 메일 전송 액티비티를 호출한다. 
	 * @param address
	 */
	public void mail(String address) {
		if(address != null) {
			// A mailto URI is sent with ACTION_SENDTO, which the platform routes to an email app;
			// a null address does nothing.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
			getWindowContext().startActivity(intent);
		}
	}
	
	/**
	 * 디바이스의 manufacturer 값을 반환한다. 
	 * @return android.os.Build.MANUFACTURER
	 */
	public String manufacturer() {
		return android.os.Build.MANUFACTURER;
	}
	
	/**
	 * 디바이스의 model 값을 반환한다. 
	 * @return android.os.Build.MODEL
	 */
	public String model() {
		return android.os.Build.MODEL;
	}

	/**
	 * 디바이스의 전화번호를 반환한다. 
	 * @return String
	 */
	public String phoneNumber() {
		String tel = null;
		
		// Returns null, not an empty string, when the permission is refused or the read throws; in
		// the second case the error is also recorded through setError.
		if(getMomlContext().requestPermission("android.permission.READ_PHONE_STATE", "phoneNumber.permission")) {
			try {
				TelephonyManager tManager = (TelephonyManager) getMomlContext().getMomlView().getContext().getSystemService(Context.TELEPHONY_SERVICE);
				tel = tManager.getLine1Number();
			} catch (Exception e) {
				e.printStackTrace();
				getMomlContext().setError("unknown", null, e.getMessage());
			}
		}
		
		return tel;	
	}
	
	/**
	 * 디바이스의 product 값을 반환한다. 
	 * @return android.os.Build.PRODUCT
	 */
	public String product() {
		return android.os.Build.PRODUCT;
	}

	public String requestPermission(String permission) {
		// The caller receives the status string read right after the request rather than the
		// request's boolean result.
		getMomlContext().requestPermission(permission, "device.requestPermission");
		return getPermissionStatus(permission);
	}
	
	/**
	 * 기본 sms api
	 * @param phoneNumber
	 */
	public void sms(String phoneNumber) {
		if(phoneNumber != null) {
			Intent intent =	new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNumber, null));	
			getWindowContext().startActivity(intent);
		}
	}
	
	/**
	 * 백그라운드로 문자 전송하기.
	 * @param phoneNumber
	 * @param msg
	 * @param sendType : background / !background(없으면 그냥 표준 앱을 띄워준다.) 
	 */
	public void sms(String phoneNumber, String msg, String sendType) {
		// Without the telephony feature nothing is sent or opened; only the "sms.device" error is
		// set.
		if(!getMomlContext().getMomlView().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ) {
			getMomlContext().setError("sms.device", "Device not found", "can't find telephony device");
		} else {
			// Only a sendType equal to "background" sends directly; any other value opens the
			// messaging app prefilled with msg.
			if(MOMLMisc.isEqual(sendType, "background")) {
				// With SEND_SMS granted, phoneNumber is split on semicolons: "0101;;0102;" yields
				// "0101", "", "0102" because split drops the trailing empty piece, and the
				// isNotEmpty check below skips the empty entry.
				if(getMomlContext().requestPermission("android.permission.SEND_SMS", "sms.permission")) {
					//전송하고자 하는 전화 번호 문자열 파싱
					String[] phoneNumberList = phoneNumber.split(";");
					
					SmsManager smsManager = SmsManager.getDefault();
					// One PendingIntent broadcasting the "SMS_SENT" action is created on the
					// activity that owns the view, and it is reused as the sent callback for every
					// recipient.
					PendingIntent sentPI = PendingIntent.getBroadcast(MOMLContextManager.getInstance().getActivity(getMomlContext().getMomlView()), 0, new Intent("SMS_SENT"), 0);
					for(int i=0; i<phoneNumberList.length; i++) {
						if(MOMLMisc.isNotEmpty(phoneNumberList[i])) {
							try {
								// A failure for one number is recorded with setError and the loop
								// moves on, so later recipients still get the message.
								smsManager.sendTextMessage(phoneNumberList[i], null, msg, sentPI, null);
							} catch(Exception e) {
								e.printStackTrace();
								getMomlContext().setError("unknown", null, e.getMessage());
							}
						}
					}
				}

			} else {
				//background 전송 요청이 아니면 그냥 아무 이상 없이 기본 어플리케이션을 호출한다.
				Intent intent =	new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNumber, null));	
				// The text travels in the "sms_body" extra, so the messaging app opens with the
				// body already filled in for the smsto recipient.
				intent.putExtra("sms_body", msg);
				getWindowContext().startActivity(intent);
			}
		}
	}
	
	/**
	 * 시스템 팝업으로 메시지를 출력한다. 
	 * @param callContext
	 * @param msg
	 */
	public void systemPopup(CallContext callContext, String msg) {
		// One-button form: it passes an empty title, msg as the message and a button label from
		// the "org_fenmevex_moml_framework_ok" resource with "OK" as default; passing "" for
		// cancel and after selects the single-button branch.
		systemPopup(callContext, "", msg, getMomlContext().getResourceString("org_fenmevex_moml_framework_ok", "OK"), "", "");
	}
	
	/**
	 * 시스템 팝업으로 메시지를 출력하고 버튼별 스크립트를 수행한다. 
	 * 버튼 문자열은 "버튼문자:스크립트" 형식이다.
	 * @param callContext			/call
	 * @param alert		 			/제목
	 * @param confirm	 			/메시지
	 * @param ok		 			/첫번째 버튼
	 * @param cancel	 			/두번째 버튼 (없으면 "")
	 * @param after		 			/세번째 버튼 (없으면 "")
	 */
	public void systemPopup(CallContext callContext, String alert, String confirm, String ok, String cancel, String after ) {
		AlertDialog alertDialog = null;
		
		// One ScriptContext built from this call is shared by every button of the dialog.
		ScriptContext scriptContext = new ScriptContext(callContext);
		
		// The button count follows which strings are empty: cancel and after both "" gives one
		// button, only after "" gives two, and any non-empty after gives three, even when cancel
		// is "", in which case the neutral button has an empty label.
		if(cancel.length() == 0 && after.length() == 0) {
			String[] buttonText = splitButtonText(ok);
			
			// The function context is saved only when at least one button carries a script part,
			// that is, non-empty text after its colon.
			if(MOMLMisc.isNotEmpty(buttonText[1])) {
				scriptContext.saveFunctionContext();
			}
			
			alertDialog = new AlertDialog.Builder(getWindowContext())
			.setTitle(alert)
			.setMessage(confirm)
			.setPositiveButton(buttonText[0], new SingleButtonListener(this, scriptContext, buttonText))
			.create();
			
		} else if(after.length() == 0) {
			String[] okText = splitButtonText(ok);
			String[] cancelText = splitButtonText(cancel);
			
			if(MOMLMisc.isNotEmpty(okText[1]) || MOMLMisc.isNotEmpty(cancelText[1])) {
				scriptContext.saveFunctionContext();
			} 
			
			alertDialog = new AlertDialog.Builder(getWindowContext())
			.setTitle(alert)
			.setMessage(confirm)
			.setPositiveButton(okText[0], new TwoButtonPositiveListener(this, scriptContext, okText))
			.setNegativeButton(cancelText[0], new TwoButtonNegativeListener(this, scriptContext, cancelText))
			.create();
		} else {
			//버튼 3개
			String[] okText = splitButtonText(ok);
			String[] cancelText = splitButtonText(cancel);
			String[] afterText = splitButtonText(after);
			
			if(MOMLMisc.isNotEmpty(okText[1]) || MOMLMisc.isNotEmpty(cancelText[1]) || MOMLMisc.isNotEmpty(afterText[1])) {
				scriptContext.saveFunctionContext();
			} 
			
			// In the three-button dialog ok becomes the positive button, cancel the neutral one
			// and after the negative one.
			alertDialog = new AlertDialog.Builder(getWindowContext())
			.setTitle(alert)
			.setMessage(confirm)
			.setPositiveButton(okText[0], new ThreeButtonPositiveListener(this, scriptContext, okText))
			.setNeutralButton(cancelText[0], new ThreeButtonNeutralListener(this, scriptContext, cancelText))
			.setNegativeButton(afterText[0], new ThreeButtonNegativeListener(this, scriptContext, afterText))
			.create();
		}
		
		if(alertDialog != null) {
			// Touches outside the dialog do not cancel it.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
		
	}
	
	/**
	 * 액티비티를 전화 걸기 화면으로 전환한다
	 * @param phoneNumber		전화번호
	 */
	public void tel(String phoneNumber) {
		if(phoneNumber != null) {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call;
			// a null number does nothing.
			Intent intent =	new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			getWindowContext().startActivity(intent);	
		}
	}
	
	/**
	 * 토스트 메시지를 출력한다. 
	 * @param msg			출력할 메시지 문자열
	 */
	public void toastPopup(String msg) {
		 if(msg != null) {
			 // Shows a short toast on the window context; a null message shows nothing.
			 Toast.makeText(getWindowContext(),  msg, Toast.LENGTH_SHORT).show();
		 }
	}
	
	/**
	 * 브라우저를 호출한다. 
	 * @param url			URL 정보
	 */
	public void web(String url) {
		if(url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The url is parsed as given, with no scheme added, and the platform picks whichever
			// activity handles ACTION_VIEW for it; null does nothing.
			intent.setData(Uri.parse(url));
			getWindowContext().startActivity(intent);
		}
	}
}
