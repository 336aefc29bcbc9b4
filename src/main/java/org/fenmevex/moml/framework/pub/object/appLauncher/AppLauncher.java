/*
 * Script-facing object that launches other Android activities. exec maps a type name to a cached
 * Exec and starts its intent. If the activity is an IMOMLBaseActivityProxy, the intent goes
 * through startActivityForResult with an ExecResultListener built from this object and the Exec;
 * otherwise it is started directly. openUri picks an intent by URI prefix. When no activity
 * handles the URI, it consults a scheme table loaded once from an embedded XML resource, then
 * either shows a dialog or opens the install page, depending on the error mode. The image-capture
 * setters configure the same cached ExecImageCapture that exec later starts.
 */
package org.fenmevex.moml.framework.pub.object.appLauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.ExecResultListener;
import org.fenmevex.moml.core.framework.PlayStoreClickListener;
import org.fenmevex.moml.core.framework.UriSchemeInfo;
import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class AppLauncher extends DeviceBase {

	/**
	 * Class-wide list of UriSchemeInfo, loaded by the first findUriScheme call and shared by every
	 * instance.
	 */
	private static ArrayList uriSchemes = null;
	/**
	 * Read through AgateScriptBridge.loadElements together with embedPrefix.
	 */
	private static String uriSchemesPath = "org_fenmevex_moml_framework/appLauncher/uriSchemes.xml";
	private static String embedPrefix = "embed:/";

	public static ObjectApiInfo objApiInfo = null;

	public AppLauncher(MOMLContext momlContext) {
		super(momlContext);
	}

	/**
	 * Builds a market: details URI for the package and sends it through openUri with an empty
	 * error mode.
	 */
	private void openPlayStore(CallContext callContext, String packageName) {
		this.openUri(callContext, "market://details?id=" + packageName, "");
	}

	// Static accessor for the private openPlayStore
	public static void openPlayStore(AppLauncher appLauncher, CallContext callContext, String packageName) {
		appLauncher.openPlayStore(callContext, packageName);
	}

	private UriSchemeInfo findUriScheme(CallContext callContext, String scheme) {

		// The list is assigned before loading, so if the resource is missing, empty or has the
		// wrong root, the table stays empty and later calls do not retry the load.
		if (uriSchemes == null) {
			uriSchemes = new ArrayList();
			AgateScriptBridge asb = new AgateScriptBridge(this.getMomlContext(), callContext);
			ArrayList mels = asb.loadElements(embedPrefix, uriSchemesPath);
			AgateScriptBridge.reset();
			if (mels == null || mels.size() == 0)
				return null;
			MOMLElement mel = (MOMLElement)mels.get(0);
			// The first element must be URISCHEMES; only its URISCHEME children become entries,
			// and other children are skipped.
			if (!mel.getName().equals("URISCHEMES")) {
				return null;
			}
			mels = mel.getChilds();
			for (int i = 0; i < mels.size(); i++) {
				mel = (MOMLElement) mels.get(i);
				if (mel.getName().equals("URISCHEME")) {
					UriSchemeInfo uriSchemeInfo = new UriSchemeInfo(mel.getAttrValue("scheme"),
							                                        mel.getAttrValue("name"),
							                                        mel.getAttrValue("androidPackageName"));
					uriSchemes.add(uriSchemeInfo);
				}
			}
		}

        UriSchemeInfo usi = null;
		// Linear search with exact, case-sensitive matching; if several entries share a scheme,
		// the first one loaded wins.
		for (int i = 0; i < uriSchemes.size(); i++) {
			usi = (UriSchemeInfo) uriSchemes.get(i);
			if (usi.scheme.equals(scheme)) {
				return usi;
			}
		}

		return null;
	}

	/**
	 * オブジェクトAPI情報を取得
	 * 
	 * @return オブジェクトAPI情報
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			String apiVer = "1.0.8";
			String helpVer = "1.0.8";
			String apiHelpCmddescription = "";
			objApiInfo = ObjectApiInfo.createObjectApiInfo("appLauncher",
					apiVer, helpVer, apiHelpCmddescription,
					AppLauncher.class.getSuperclass());

			objApiInfo.registerMethod("exec", null, 1, apiVer, apiVer, apiHelpCmddescription);
			objApiInfo.registerMethod("openUri", null, true, 2, apiVer, apiVer, apiHelpCmddescription);
			objApiInfo.registerMethod("canOpenUri", null, 1, apiVer, apiVer, apiHelpCmddescription);
			objApiInfo.registerMethod("setSaveForImageCapture", null, 1, apiVer, apiVer, apiHelpCmddescription);
			objApiInfo.registerMethod("setSaveDirForImageCapture", null, 1, apiVer, apiVer, apiHelpCmddescription);
		}

		return objApiInfo;
	}

	/**
	 * Counts default-category activities that accept ACTION_VIEW for the parsed URI; any
	 * exception, for example one caused by a missing activity, leaves the result false.
	 */
	public boolean canOpenUri(String uri) {
		boolean result = false;
		Activity activity = MOMLContextManager.getInstance().getActivity(getMomlContext().getMomlView());
		try {
			List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(
					new Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
					PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfos.size() > 0) {
				result = true;
			}
		}catch(Exception e){
			e.toString();
		}
		return result;
	}

	public static String EXEC_TYPE_audioRecorder = "audioRecorder";
	public static String EXEC_TYPE_videoCapture = "videoCapture";
	public static String EXEC_TYPE_imageCapture = "imageCapture";
	public static String EXEC_TYPE_albums = "albums";

	/* 標準アプリ */

	public void exec(String type) {
		// Without an activity for the current view, the call does nothing.
		Activity activity = MOMLContextManager.getInstance().getActivity(this.getMomlContext().getMomlView());
		if(activity != null) {
			// getExec returns null for an unknown type, and such a call then does nothing.
			Exec e = getExec(type);
			if (e == null)
				return;
			Intent intent = e.getIntent();
			if(intent != null) {
				if(activity instanceof IMOMLBaseActivityProxy){
					IMOMLBaseActivityProxy proxy = (IMOMLBaseActivityProxy)activity;

					// Uses request code 0 and hands this object and the Exec to the listener, so
					// the result can be tied to this launch type.
					proxy.startActivityForResult(new ExecResultListener(this, e), intent, 0);
				}else {
					activity.startActivity(intent);
				}
			}
		}
	}

	@Override
	public String getDefaultName() {
		return "appLauncher";
	}

	/**
	 * Exec instances for each type, kept for this object's lifetime, so settings made on an
	 * ExecImageCapture persist between captures.
	 */
	private HashMap execCache = new HashMap();

	/**
	 * Returns null for a null or unrecognised type, and such types are not cached, so every call
	 * repeats the comparison chain; a recognised type is built once and reused.
	 */
	public Exec getExec(String type) {
		if (type == null)
			return null;

		Exec e = (Exec) execCache.get(type);
		if (e == null) {
			if (type.equals(EXEC_TYPE_audioRecorder)) {
				e = new ExecAudioRecorder(this.getMomlContext(), type);
			} else if(type.equals(EXEC_TYPE_imageCapture)) {
				e = new ExecImageCapture(this.getMomlContext(), type);
			} else if(type.equals(EXEC_TYPE_videoCapture)) {
				e = new ExecVideoCapture(this.getMomlContext(), type);
			} else if(type.equals(EXEC_TYPE_albums)) {
				e = new ExecAlbums(this.getMomlContext(), type);
			} else if(type.equals("settings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.SETTINGS"));
			} else if(type.equals("applicationSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.APPLICATION_SETTINGS"));
			} else if(type.equals("applicationDetailSettings")){
				// The package URI is built from the window context's own package name, so this
				// page shows details for the running app itself.
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getWindowContext().getPackageName())));
			} else if(type.equals("bluetoothSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.BLUETOOTH_SETTINGS"));
			} else if(type.equals("deviceInfoSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.DEVICE_INFO_SETTINGS"));
			} else if(type.equals("displaySettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.DISPLAY_SETTINGS"));
			} else if(type.equals("localeSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.LOCALE_SETTINGS"));
			} else if(type.equals("locationSourceSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
			} else if(type.equals("printSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.ACTION_PRINT_SETTINGS"));
			} else if(type.equals("soundSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.SOUND_SETTINGS"));
			} else if(type.equals("wifiSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.WIFI_SETTINGS"));
			} else if(type.equals("wirelessSettings")){
				e = new ExecActivities(this.getMomlContext(), type, new Intent("android.settings.WIRELESS_SETTINGS"));
			}
		}

		if(e != null)execCache.put(type, e);

		return e;
	}

	/**
	 * tel: opens the dialer with ACTION_DIAL; geo:, mailto: and any other prefix use ACTION_VIEW;
	 * sms: is parsed into a recipient and an optional body. Returns true only when an activity was
	 * started.
	 */
	public boolean openUri(CallContext callContext, String uri, String uriSchemeErrorMode) {
		boolean success = false;
		String scheme = "";


		Activity activity = MOMLContextManager.getInstance().getActivity(this.getMomlContext().getMomlView());
		try {
			if (uri.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				activity.startActivity(intent);
				success = true;
			}else if(uri.startsWith("geo:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));
				activity.startActivity(intent);
				success = true;
			}else if(uri.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));
				activity.startActivity(intent);
				success = true;
			}else if(uri.startsWith("sms:")) {
				String phoneNo;
				String body = null;
				// For example, "sms:5551234?body=Hi%20there" gives phoneNo "5551234"; the decoded
				// query "body=Hi there" then gives body "Hi there". A query that does not begin
				// with body= is ignored.
				int pos = uri.indexOf('?');
				if(pos == -1) {
					phoneNo = uri.substring(4);
				}else {
					phoneNo = uri.substring(4, pos);
					String query = Uri.decode(uri.substring(pos + 1));
					if(query != null && query.startsWith("body=")) {
						body = query.substring(5);
					}
				}
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNo, null));
				if(body != null) {
					intent.putExtra("sms_body", body);
				}

				// This branch starts the intent through the window context rather than the
				// activity used by the other branches.
				this.getWindowContext().startActivity(intent);

				success = true;
			}else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));
				activity.startActivity(intent);
				success = true;
			}
		}catch(ActivityNotFoundException e) {
		}

		if (!success) {
			String name = null;
			String mName = null;
			// For "foo:bar:baz" the split yields three parts and the scheme is "foo"; a URI
			// without a colon leaves the scheme at its initial value.
			String[] us = uri.split(":");
			if (us.length > 1) {
				scheme = us[0];
			}
			UriSchemeInfo uriSchemeInfo = this.findUriScheme(callContext, scheme);
			// The error handling runs only when the package manager also finds no default handler
			// for the URI.
			if(!canOpenUri(uri)) {
				if(uriSchemeInfo != null) {
					name = uriSchemeInfo.name;
					mName = uriSchemeInfo.packageName;
				}
				// askErrorPopup is checked first, so it wins when both options are present. The
				// install offer appears only if the table gives both a name and a package name;
				// otherwise a plain message names the scheme.
				if (MOMLMisc.containsOption(uriSchemeErrorMode, "askErrorPopup")) {
					if (MOMLMisc.isNotEmpty(mName) && MOMLMisc.isNotEmpty(name)) {
						new android.app.AlertDialog.Builder(this.getMomlContext().getMomlView().getContext())
								.setTitle("Application is not found.")
								.setMessage("Do you want to install \"" + uriSchemeInfo.name + "\"?")
								.setPositiveButton("Go to Play Store", new PlayStoreClickListener(this, callContext, mName))
								.setNegativeButton("Cancel", null)
								.create().show();
					} else {
						new android.app.AlertDialog.Builder(this.getMomlContext().getMomlView().getContext())
								.setTitle("Application is not found.")
								.setMessage("Can't open \"" + scheme + ":\" URI scheme.")
								.setNegativeButton("OK", null)
								.create().show();
					}
				} else if (MOMLMisc.containsOption(uriSchemeErrorMode, "goInstallPage")) {
					// goInstallPage opens the store page without any dialog, and only when the
					// table supplies a package name.
					if (MOMLMisc.isNotEmpty(mName)) {
						this.openPlayStore(callContext, uriSchemeInfo.packageName);
					}
				}
			}
		}

		return success;
	}

	/**
	 * Fetching the Exec creates and caches it if needed, so this can be called before
	 * exec("imageCapture"); the directory applies to captures started afterwards.
	 */
	public void setSaveDirForImageCapture(String path) {
		Exec e = getExec(EXEC_TYPE_imageCapture);
		if (e != null && e instanceof ExecImageCapture) {
			ExecImageCapture il = (ExecImageCapture) e;
			il.setSavePath(path);
		}
	}

	/**
	 * When turned on, later captures write to a generated file and report its path in onComplete;
	 * when off, no output file is requested or reported.
	 */
	public void setSaveForImageCapture(boolean save) {
		Exec e = getExec(EXEC_TYPE_imageCapture);
		if (e != null && e instanceof ExecImageCapture) {
			ExecImageCapture il = (ExecImageCapture) e;
			il.setSaveFile(save);
		}
	}
}
