/*
 * Hosts an Android WebView as a MOML control and drives it from document attributes and script
 * calls. The constructor only builds the WebView, the MOMLWebViewClient and the loading indicator.
 * The later onInitialUpdate configures settings, attaches the chrome client, adds the WebView and
 * four overlay buttons as children, and finally loads the src attribute through setSrc. Page
 * events arrive through notifyStatus, which redraws the back and forward buttons via backForward.
 * Public static methods that take an instance let other classes reach private fields and methods,
 * and savedUrl, while non-null, makes back and canBack report no history.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.ButtonDrawableFactory;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.core.framework.MOMLDownloadListener;
import org.fenmevex.moml.core.framework.ForwardClickListener;
import org.fenmevex.moml.core.framework.BackClickListener;
import org.fenmevex.moml.core.framework.RefreshClickListener;
import org.fenmevex.moml.core.framework.ControlClickListener;
import org.fenmevex.moml.core.framework.ShowAnimationListener;
import org.fenmevex.moml.core.framework.HideAnimationListener;
import org.fenmevex.moml.core.framework.ProgressRunnable;
import org.fenmevex.moml.core.framework.FileChooserChromeClient;
import org.fenmevex.moml.core.framework.HorizontalLoadingProgress;
import org.fenmevex.moml.core.framework.ActivityLifecycleListener;
import org.fenmevex.moml.core.framework.MomlFrameLayoutBase;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.ResettableStream;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The instance is passed as both callback arguments of the MOMLWebViewClient built in
 * createWebViewClient.
 */
public class MOMLUIWebView extends BaseControl implements MOMLWebViewClientInterface{
	/**
	 * Built lazily by getObjectApiInfo and shared by every instance of the class.
	 */
	public static ObjectApiInfo objApiInfo;
	/**
	 * Of the bracketed value constants below, only ATTR_alertTitle_default is referenced in this
	 * class, as the fallback returned by getDefaultAttrValue.
	 */
	public static String ATTR_alertTitle = "alertTitle";
	public static String ATTR_alertTitle_scheme = "[scheme]";
	public static String ATTR_alertTitle_host = "[host]";
	public static String ATTR_alertTitle_default = "[default]";
	public static String ATTR_alertTitle_title = "[title]";
	
	/**
	 * clear() sets this to the WebView's URL after loading about:blank; while it is non-null,
	 * back() returns false and canBack() returns "false" until clearSavedUrl resets it.
	 */
	private String savedUrl;

	/**
	 * Written and read only through the static setCustomViewContainer and getCustomViewContainer.
	 */
	private FrameLayout customViewContainer;
	
	/**
	 * Raw clientControl attribute value; anything other than "false", null included, keeps the
	 * control button visible unless controls is "none".
	 */
	private String clientControl = "";
	/**
	 * Changed only through setButtonsEnabledFor and read through isButtonsEnabled.
	 */
	private boolean buttonsEnabled = false;  //webview control 사용여부

	/**
	 * Field initializers run after the super constructor returns, so getWindowContext must already
	 * work here; an asset that fails to load leaves the field null.
	 */
	private final Bitmap bitmapBtn1Off = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_btn1_off.png");
	private final Bitmap bitmapBtn1On = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_btn1_on.png");
	private final Bitmap bitmapBackOff = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_back_off.png");
	private final Bitmap bitmapBackOn = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_back_on.png");
	private final Bitmap bitmapRefreshOff = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_refresh_off.png");
	private final Bitmap bitmapRefreshOn = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_refresh_on.png");
	private final Bitmap bitmapForwardOff = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_forward_off.png");
	private final Bitmap bitmapForwardOn = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_forward_on.png");
	/**
	 * The two inert images serve as the disabled looks: ago_inert for the back button and
	 * back_inert for the forward button.
	 */
	private final Bitmap bitmapAgoInert = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_ago_inert.png");
	private final Bitmap bitmapBackInert = getImageResource("org_fenmevex_moml_framework/webview_controller/img/web_back_inert.png");

	private Button backButton;
	private Button forwardButton;
	private Button controlButton;
	/**
	 * Holds forward, back and refresh at indices 0, 1 and 2, filled by onInitialUpdate; the
	 * control button is not in it, so setAllButtonsVisible never animates it.
	 */
	private ArrayList buttons;

	/**
	 * Set by createWebChromeClient; back and canBack ask it whether a custom view is showing
	 * before consulting WebView history.
	 */
	private FileChooserChromeClient chromeClient;
	private WebView webView;
	/**
	 * Created in the constructor but installed on the WebView only in onInitialUpdate.
	 */
	private WebViewClient baseWebViewClient;
	private DownloadListener downloadListener = new MOMLDownloadListener(this);
	/**
	 * Typed reference to the same object as baseWebViewClient, used for hook URLs and getUrlDelay.
	 */
	private MOMLWebViewClient webViewClient;
	
	/**
	 * Timestamp of the last posted progress update, used by postDownloadProgress to throttle.
	 */
	private long lastProgressTime = 0; 
	/**
	 * Non-null only when onInitialUpdate found an IMOMLBaseActivityProxy; destroyView checks it
	 * before unregistering.
	 */
	private ActivityLifecycleListener lifecycleCallbacks;
	
	private MOMLWebViewLoadingProgress loadingProgress2;
	
	
	/**
	 * Creation is split: the WebView and client are made here, while settings, children and the
	 * first load wait for onInitialUpdate. createWebView and createWebViewClient are overridable
	 * and run during construction, before any subclass field initializers.
	 */
	public MOMLUIWebView(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
		
		webView = createWebView(getWindowContext());
		// Null means the MOMLWebViewClient wraps no further client.
		baseWebViewClient = createWebViewClient(null);
		
		loadingProgress2 = createLoadingProgress();

	}
	
	/**
	 * 파일이 이미 있으면 "-번호"를 붙인, 아직 없는 경로를 돌려준다.
	 */
	public static String findUnusedFilePath(String path) {
	
		// get filePath
		String filePath = path;
	
		// get file path
		File f = new File(filePath);
		// When nothing exists at the given path it is returned unchanged and no file is created.
		if (!f.exists())
			return filePath;
	
		// Candidates are built as directory + "/" + base name + "-" + counter + "." + extension,
		// with the counter starting at 1, so an existing a.pdf leads to trying a-1.pdf, then
		// a-2.pdf; the loop has no upper bound and returns the absolute path of the first free
		// name.
		String newPath = MOMLMisc.getDirectory(filePath)
				+ "/"
				+ MOMLMisc.getBaseName(filePath);
		String newExt = MOMLMisc.getExtension(filePath);
			
		int fileCount = 0;
	
		while (true) {
			++fileCount;
	
			String fn = newPath + "-" + fileCount + "." + newExt;
	
			f = new File(fn);
			if (!f.exists())
				return f.getAbsolutePath();
		}
	}
	
	public static String getSavedUrl(MOMLUIWebView webView) {
		return webView.savedUrl;
	}
	
	private MOMLWebViewLoadingProgress createLoadingProgress() {
		return new HorizontalLoadingProgress(this);
	}
	
	
	/**
	 * Posts at most one update per 100 ms, but 100 always passes so completion is not dropped.
	 * lastProgressTime starts at 0, so the first call always posts. Updates go through the
	 * control's handler, so they run on that handler's thread rather than the one calling
	 * downloadFile.
	 */
	private void postDownloadProgress(int progress) {
		long now = System.currentTimeMillis();
		if (progress == 100 || (now - lastProgressTime) > 100) {
			lastProgressTime = now;
			getHandler().postDelayed(new ProgressRunnable(this,progress), 0);
		}
	}

	/**
	 * The index follows the order of the buttons list. The button is set GONE at once, and the
	 * bound Show/HideAnimationListener is left to settle its final visibility after the 200 ms
	 * fade. Fill-after is kept only for the fade-in, so the opaque end state persists.
	 */
	private void setButtonVisibleAnimated(int index, boolean flag) {
		final Button button = (Button)buttons.get(index);
		button.setVisibility(View.GONE);
		AnimationSet animation = new AnimationSet(false);
		if (flag) {
			Animation animation1 = new AlphaAnimation(0, 1.0f);
			animation1.setDuration(200);
			animation1.setAnimationListener((new ShowAnimationListener()).bind(button));
			animation.setFillAfter(true);
			animation.addAnimation(animation1);
			button.startAnimation(animation);
		} else {
			Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
			animation1.setDuration(200);
			animation1.setAnimationListener((new HideAnimationListener()).bind(button));
			animation.setFillAfter(false);
			animation.addAnimation(animation1);
			button.startAnimation(animation);
		}
	}

	/**
	 * webview에서 alpha값이 적용되도록 layertype을 변경
	 */
	private static void enableSoftwareLayer(View view) {
		// Called reflectively, so the class still loads and runs where View.setLayerType is
		// missing; every reflection failure is printed and ignored. The only caller is
		// updateImage, for a translucent background below API 16.
		Class classtype = view.getClass();
		java.lang.reflect.Method method;
		try {
			method = classtype.getMethod("setLayerType",
					Integer.TYPE, Paint.class);
			method.invoke(
					view,
					new Object[] {
							new Integer(1), // android.view.View#LAYER_TYPE_SOFTWARE
							null });
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows a toast, then opens the file with ACTION_VIEW, choosing the MIME type from a
	 * case-sensitive suffix. .gul, .apk, .mp4 and .zip get fixed types, and any other name, for
	 * example report.PDF, uses the caller's fileType. Any exception, such as no matching activity
	 * or a window context that is not an Activity, is caught and reported by a toast naming
	 * fileName.
	 */
	private void openDownloadedFile(String fileName, String path, String fileType) {
		Toast.makeText(getWindowContext(),
				"\"" + MOMLMisc.getFileName(path) + "\" is downloaded", Toast.LENGTH_SHORT)
				.show();
	
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
	
		try {
			File f = new File(path);
	
			if (f.getName().endsWith(".gul"))
				intent.setDataAndType(
						Uri.fromFile(f),
						"application/gul");
			else if (f.getName().endsWith(".apk"))
				intent.setDataAndType(
						Uri.fromFile(f),
						"application/vnd.android.package-archive");
			else if (f.getName().endsWith(".mp4"))
				intent.setDataAndType(
						Uri.fromFile(f),
						"video/mp4");
			else if (f.getName().endsWith(".zip"))
				intent.setDataAndType(Uri.fromFile(f),
						"application/zip");
			else {
				// The read-permission flag is added only on this fallback branch.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(Uri.fromFile(f),
						fileType);
			}
	
			((Activity)getWindowContext()).startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getWindowContext(), "Can't find application for " + fileName,
					Toast.LENGTH_SHORT).show();
		}
	}

	public static void setCustomViewContainer(MOMLUIWebView restrict, FrameLayout customViewContainer) {
		restrict.customViewContainer = customViewContainer;
	}

	public static void openDownloadedFileFor(MOMLUIWebView quali, String fileName, String path, String fileType) {
		quali.openDownloadedFile(fileName, path, fileType);
	}

	public static void setButtonsEnabledFor(MOMLUIWebView quali, boolean enabled) {
		quali.buttonsEnabled = enabled;
	}
	
	/**
	 * setAllButtonsVisible
	 */
	private void setAllButtonsVisible(boolean flag) {
		// Requires onInitialUpdate to have created the buttons list; it animates all three listed
		// buttons the same way.
		for (int i = 0; i < buttons.size(); i++) {
			setButtonVisibleAnimated(i, flag);
		}
	}
	
	/**
	 * Returns true after starting a viewer only when the URL is not a PDF, by content type or by
	 * URL extension, and MOMLMisc.isMatch accepts contentType against one of the listed playlist,
	 * audio or video types. In every other case it returns false and does nothing.
	 */
	private boolean launchExternalIntent(String url, String contentType)
	{
		boolean bRet = false;
		
		String ext = MOMLMisc.getExtension(url);
		
		if ( !MOMLMisc.isEqual(contentType, "application/pdf") && !ext.equalsIgnoreCase("pdf") &&
			(MOMLMisc.isMatch(contentType, "application/vnd.apple.mpegurl") ||
			 MOMLMisc.isMatch(contentType, "application/sdp") ||
			 MOMLMisc.isMatch(contentType, "application/x-mpegURL") ||
			 MOMLMisc.isMatch(contentType, "audio/mpegurl") ||
			 MOMLMisc.isMatch(contentType, "audio/x-mpegurl") ||
			 MOMLMisc.isMatch(contentType, "video/3gp") ||
			 MOMLMisc.isMatch(contentType, "video/3gpp") ||
			 MOMLMisc.isMatch(contentType, "video/3gpp2") ||
			 MOMLMisc.isMatch(contentType, "video/avi") ||
			 MOMLMisc.isMatch(contentType, "video/MP2T") ||
			 MOMLMisc.isMatch(contentType, "video/mp4") ||
			 MOMLMisc.isMatch(contentType, "video/mpeg4") ||
			 MOMLMisc.isMatch(contentType, "video/ogg") ||
			 MOMLMisc.isMatch(contentType, "video/quicktime") ||
			 MOMLMisc.isMatch(contentType, "video/webm") ||
			 MOMLMisc.isMatch(contentType, "video/x-ms-wmv") ||
			 MOMLMisc.isMatch(contentType, "video/x-msvideo") ||
			 MOMLMisc.isMatch(contentType, "video/x-msvideo") ||
			 MOMLMisc.isMatch(contentType, "video/x-m4v")) )
		{
			// intent 던져주기.
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The remote URL itself, not a downloaded file, goes to the external app together with
			// the caller's content type.
			it.setDataAndType(Uri.parse(url), contentType);
			((Activity)getWindowContext()).startActivity(it);
			
			bRet = true;
		}

		return bRet;
	}

	public static boolean launchExternalIntentFor(MOMLUIWebView compos, String url, String contentType) {
		return compos.launchExternalIntent(url, contentType);
	}
	
	public static WebView webViewOf(MOMLUIWebView view) {
		return view.webView;		
	}
	
	/**
	 * Performs blocking network and file I/O on the calling thread and copies the response in
	 * 32768-byte chunks (4096 * 8). It returns true only when the copy loop and all closes finish.
	 * Whatever happens, a final progress of 100 is posted.
	 */
	private boolean downloadFile(String sUrl, String path) {
		boolean done = false;
		try {
			URL url = new URL(sUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			int contentLength = conn.getContentLength();
			int totalRead = 0;
			byte[] bio = new byte[4096 * 8];

			InputStream is = new BufferedInputStream(conn.getInputStream());
			OutputStream os = new BufferedOutputStream(
					new FileOutputStream(path));

			while (true) {
				int bytesRead = is.read(bio);
				if (bytesRead < 0)
					break;
				totalRead += bytesRead;
				os.write(bio, 0, bytesRead);

				// The multiplication is done in long, because 30,000,000 bytes times 100 would
				// overflow an int. For example, with contentLength 200000, after the first 32768
				// bytes progress is 3276800 / 200000 = 16.
				int progress = (int) (((long) totalRead * 100) / contentLength);
				postDownloadProgress(progress);
			}

			is.close();
			os.close();
			conn.disconnect();
			done = true;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 100 ends the loading indicator whether or not the download succeeded.
		postDownloadProgress(100);
		return done;
	}

	public static boolean downloadFileFor(MOMLUIWebView compos, String sUrl, String path) {
		return compos.downloadFile(sUrl, path);
	}
	
	public static void setAllButtonsVisibleFor(MOMLUIWebView view, boolean flag) {
		view.setAllButtonsVisible(flag);
	}
	
	public static void clearSavedUrl(MOMLUIWebView compos) {
		compos.savedUrl = null;
	}
	
	public static FrameLayout getCustomViewContainer(MOMLUIWebView compos) {
		return compos.customViewContainer;
	}
	
	public static boolean isButtonsEnabled(MOMLUIWebView compos) {
		return compos.buttonsEnabled;
	}
	
	public static Button getControlButton(MOMLUIWebView compos) {
		return compos.controlButton;
	}

	public static Bitmap getBitmapBtn1Off(MOMLUIWebView compos) {
		return compos.bitmapBtn1Off;
	}
	
	/**
	 * Built once on first call and then reused. The integer passed to registerMethod matches the
	 * parameter count of the Java method of the same name, such as 0 for back, 1 for javaScript, 2
	 * for postUrlBase64 and 3 for loadData. A second argument, where given, pairs url with getUrl
	 * and loadSrc with src.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("WEBVIEW", "1.1.4", "1.0.4", "", MOMLUIWebView.class.getSuperclass());
			objApiInfo.registerMethod("back", null, 0, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("forward", null, 0, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("isBack", null, 0, "1.0.4", "1.0.4", "1.1.2");
			objApiInfo.registerMethod("isForward", null, 0, "1.0.4", "1.0.4", "1.1.2");
			objApiInfo.registerMethod("canBack", null, 0, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("canForward", null, 0, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("loadData", null, 3, "1.0.4", "1.0.4", "");
			objApiInfo.registerProperty("loadSrc", "src", "1.0.4", "1.0.4", "1.1.4");		
			objApiInfo.registerProperty("src", null, "1.1.2", "1.1.2", "");		
			objApiInfo.registerMethod("refresh", null, 0, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("javaScript", null, 1, "1.0.4", "1.0.4", "1.1.4");
			objApiInfo.registerMethod("clear", null, 0, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("clearHistory", null, 0, "1.1.4.dev", "1.1.4", "");
			objApiInfo.registerMethod("url", "getUrl", 0, "1.1.4", "1.1.4", "");
			objApiInfo.registerMethod("postUrlBase64", null, 2, "1.1.4.dev", "1.1.4", "");
			objApiInfo.registerMethod("postUrl", null, 1, "1.1.4.dev", "1.1.4", "");
			objApiInfo.registerProperty("alertTitle", null, "1.1.8", "1.1.8", "");
		}
		
		return objApiInfo;
	}
	
	public static Bitmap getBitmapBtn1On(MOMLUIWebView compos) {
		return compos.bitmapBtn1On;
	}
	
	/**
	 * Checks in order: savedUrl blocks navigation, then a showing custom view is hidden and counts
	 * as handled, and only then WebView history is used. The result tells whether anything
	 * happened.
	 */
	public boolean back() {
		
		if ( savedUrl != null ) {
			return false;
		}
		
		if ( chromeClient != null && chromeClient.hasCustomView() ) {
			chromeClient.hideCustomView();
			return true;
		}
		else {
			boolean canGoBack = webView.canGoBack();
			if ( canGoBack ) {
				webView.goBack();
			}
			
			return canGoBack;
		}
	}
	
	/**
	 * Rebuilds both button backgrounds from canBack and canForward, so it needs the buttons
	 * created by onInitialUpdate. notifyStatus calls it on ONLOADRESOURCE, and clear and
	 * clearHistory call it as well. The back button is disabled when there is no back history, and
	 * the forward button shows back_inert when there is no forward history.
	 */
	public void backForward() {
		// back && ago image
		String result = canBack();
		if ( result.equals("true") ) {
			StateListDrawable stateDrawable = new ButtonDrawableFactory().createStateListDrawable(new BitmapDrawable(bitmapBackOn), new BitmapDrawable(bitmapBackOff));

			backButton.setBackgroundDrawable(stateDrawable);
			backButton.setEnabled(true);
		}
		else {
			StateListDrawable stateDrawable = new ButtonDrawableFactory().createStateListDrawable(new BitmapDrawable(bitmapAgoInert), new BitmapDrawable(bitmapAgoInert));

			backButton.setBackgroundDrawable(stateDrawable);
			backButton.setEnabled(false);
		}
		
		// forward image
		result = canForward();
		if ( result.equals("true") ) {
			StateListDrawable stateDrawable = new ButtonDrawableFactory().createStateListDrawable(new BitmapDrawable(bitmapForwardOn), new BitmapDrawable(bitmapForwardOff));
			
			forwardButton.setBackgroundDrawable(stateDrawable);
			forwardButton.setEnabled(true);
		}
		else {
			StateListDrawable stateDrawable = new ButtonDrawableFactory().createStateListDrawable(new BitmapDrawable(bitmapBackInert), new BitmapDrawable(bitmapBackInert));
			
			forwardButton.setBackgroundDrawable(stateDrawable);
			forwardButton.setEnabled(true);
		}
	}
	
	/**
	 * Returns strings for script callers and checks in the same order as back(), so a showing
	 * custom view reports "true" even with empty history.
	 */
	public String canBack() {
		if (savedUrl != null) {
			return "false";
		}
		if (chromeClient != null && chromeClient.hasCustomView()) {
			return "true";
		}
		boolean b = webView.canGoBack();
		return b ? "true" : "false";
	}
	
	public String canForward() {
		boolean b = webView.canGoForward();
		return b ? "true" : "false";
	}
	
	/**
	 * Blanks the page and history, then records the URL in savedUrl, which keeps back navigation
	 * off until clearSavedUrl is called.
	 */
	public void clear() {
		webView.loadUrl("about:blank");
		webView.clearHistory();
		savedUrl = webView.getUrl();
		backForward();
	}
	
	public void clearHistory() {
		webView.clearHistory();
		backForward();
	}
	
	/**
	 * Both are static, so one cache directory and one map are shared by every instance in the
	 * process; the map is keyed by control instance.
	 */
	private static String uriEncodeSafeCacheDir;
	private static HashMap uriEncodeSafeFiles = new HashMap();
	
	/**
	 * uri encode safe file을 삭제한다.
	 */
	public void clearUriEncodeSafeFiles() {
		
		// Does nothing if no instance ever created a copy. Otherwise the whole directory is
		// deleted once the last instance key is removed.
		if ( uriEncodeSafeCacheDir != null ) {
			uriEncodeSafeFiles.remove(this);
			
			if ( uriEncodeSafeFiles.size() == 0 ) {
				FileUtil.delete(uriEncodeSafeCacheDir);
			}
		}
	}
	
	/**
	 * uri encode와 안전한 파일을 얻거나 생성
	 */
	public String createUriEncodeSafeFile(String src) {
		
		// A path whose file URI needs no percent-escapes is returned as is. Otherwise the file is
		// copied into a cache directory under a name with no '%', so the copy's URI has no
		// escapes.
		Uri uri = Uri.fromFile(new File(src));
		if ( uri.getEncodedPath().indexOf("%") < 0 ) {
			// encode가 된게 없으면 굳이 바꿀필요가 없다.
			return src;
		}
		
		File cacheDir;
		
		if ( uriEncodeSafeCacheDir == null ) {
			// getExternalCacheDir exists from API 8 and returns null when external storage is
			// unavailable, so the internal cache is used as the fallback. Older levels build the
			// path by hand.
			if (Build.VERSION.SDK_INT > 7) {
				cacheDir = getContext().getExternalCacheDir();
				if (cacheDir == null || !cacheDir.isDirectory()) {
					cacheDir = getContext().getCacheDir();
				}
			} else {
				cacheDir = new File(Environment.getExternalStorageDirectory(),
						"Android/data/" + getContext().getPackageName()
								+ "/cache");
				if (!cacheDir.isDirectory()) {
					cacheDir = new File(Environment.getDataDirectory(),
							"cache");
				}
			}
			
			// Resolved once and cached statically; later calls reuse it even from other instances.
			cacheDir = new File(cacheDir, "uriEncodeSafeFileCache");
			uriEncodeSafeCacheDir = cacheDir.getAbsolutePath();
		}	
		
		// Uri.encode percent-encodes UTF-8, so "my file.html" becomes "my%20file.html" and then
		// "my_file.html". Other escapes keep their hex digits with "x" in place of "%".
		String fileHash = Uri.encode(MOMLMisc.getFileName(src)).replace("%20", "_").replace("%", "x");
		
		String path = uriEncodeSafeCacheDir + "/" + fileHash;
		int i = 0;
		// On a name clash, "(1)", "(2)" and so on are inserted before the extension until a free
		// path is found.
		while ( new File(path).exists() ) {
			path = uriEncodeSafeCacheDir + "/" + MOMLMisc.getBaseName(fileHash) + "(" + (++i) + ")." + MOMLMisc.getExtension(fileHash);
		}
		
		FileUtil.makeDirs(path);
		FileUtil.copy(src, path);
		
		// What clearUriEncodeSafeFiles counts is the presence of this instance's key, not the
		// list's contents.
		ArrayList value = ((ArrayList)uriEncodeSafeFiles.get(this));
		if ( value == null ) {
			value = new ArrayList();
			uriEncodeSafeFiles.put(this, value);
		}
		
		src = path;
		
		return src;
	}
	
	/**
	 * Stores the FileChooserChromeClient in the field, so back/canBack can query its custom view
	 * even after onInitialUpdate wraps it further.
	 */
	protected WebChromeClient createWebChromeClient(WebChromeClient webChromeClient) {
		chromeClient = new FileChooserChromeClient(this, webChromeClient);
		return chromeClient;
	}
	
	protected WebView createWebView(Context context) {
		WebView webView = new WebView(context);
		return webView;
	}
	
	protected WebViewClient createWebViewClient(WebViewClient webViewClient) {
		// This instance is passed twice, once as the control and once as the
		// MOMLWebViewClientInterface callback.
		webViewClient = new MOMLWebViewClient(webViewClient, getMomlContext(), this, this);
		this.webViewClient = (MOMLWebViewClient)webViewClient;
		return webViewClient;
	}
	
	/**
	 * Order matters: the action-history entry added in setPreVisibility is removed, the WebView is
	 * paused and then destroyed, lifecycle callbacks are unregistered, and only then does the
	 * superclass tear down.
	 */
	@Override
	public void destroyView() {
		getMomlContext().getActionHistoryManager().remove("WEBVIEW_PAGE", this);
		onPauseWebView();
		
		webView.destroy();
		
		// Unregisters only when callbacks were registered and the current activity is still an
		// IMOMLBaseActivityProxy.
		if( lifecycleCallbacks != null && MOMLContextManager.getInstance().getActivity(getMomlContext().getMomlView()) instanceof IMOMLBaseActivityProxy )
		{
			(( IMOMLBaseActivityProxy ) MOMLContextManager.getInstance().getActivity(getMomlContext().getMomlView()))
					.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		}
		
		super.destroyView();
	}

	/**
	 * 픽셀 값을 density / 1.5 비율로 변환한다.
	 */
	public int dpFromPixel(int px)
	{
		Resources r = getMomlContext().getMomlView().getResources();
		// Divides by 1.5 and then scales by density: at density 3.0, 30 px gives 30 / 1.5 * 3 =
		// 60, and at density 1.5 the value comes back unchanged. The result is truncated toward
		// zero.
		return (int)(px / 1.5f * r.getDisplayMetrics().density);
	}
	
	public void forward() {
		// Does nothing when there is no forward history.
		if ( webView.canGoForward() )
			webView.goForward(); 		
	}
	
	@Override
	protected String getDefaultAttrValue(String name) {

		String r;

		// Supplies this control's defaults: loadingIndicator is progressBar, onBackKey is
		// caller.back, and alertTitle is [default]. Any other name goes to the superclass.
		if (name.equals("loadingIndicator"))
			r = "progressBar";
		else if (name.equals("onBackKey"))
			r = "caller.back";
		else if (name.equals(ATTR_alertTitle))
			r = ATTR_alertTitle_default;
		else
			r = super.getDefaultAttrValue(name);

		return r;
	}
	
	/**
	 * get Bitmap
	 */
	public Bitmap getImageResource(String filePath) {
		// Any failure, whether a missing asset or a decode error, is printed and yields null. The
		// stream is closed in finally even when decoding throws.
		Bitmap bitmap = null;
		InputStream in = null;

		try {
			in = getWindowContext().getAssets().open(filePath);
			if (in != null) {
				try {
					bitmap = BitmapFactory
							.decodeStream(new ResettableStream(in));
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	@Override
	public View getImgView() {
		return webView;
	}
	
	public MOMLWebViewLoadingProgress getLoadingProgress() {
		return loadingProgress2;
	}
	
	public String getSrc() {
		return getAttrValue("src");
	}
	
	public String getSupportZoom() {
		boolean b = webView.getSettings().supportZoom();
		return b ? "true" : "false";
	}
	
	public String getUrl() {
		return getWebView().getUrl();
	}
	
	public final int getUrlDelay(String redirectUri) {
		// Delegates to the MOMLWebViewClient, which is created in the constructor, so it works
		// before onInitialUpdate.
		return this.webViewClient.getUrlDelay(redirectUri);
	}
	
	/**
	 * WebView
	 */
	public WebView getWebView() {
		return webView;
	}
	
	/**
	 * isAgate
	 */
	public boolean isAgate() {
		return false;
	}
	
	/**
	 * isBack
	 */
	@Deprecated
	public boolean isBack() {
		// Kept for old scripts and converts canBack's string into a boolean.
		return canBack().equals("true");
	}
	
	/**
	 * isForward
	 */
	@Deprecated
	public boolean isForward() {
		return canForward().equals("true");
	}
	
	/**
	 * javaScript
	 */
	public void javaScript(String js) {
		// Only strings starting with "javascript:" are run, and others are ignored silently; a
		// null argument throws before the WebView check.
		if (js.startsWith("javascript:") && webView != null)
			webView.loadUrl(js);
	}
	
	/**
	 * loadData
	 */
	public void loadData(String data, String mimeType, String encoding) {
		WebView webView1 = webView;
		webView1.loadData(data, mimeType, encoding);
	}
	
	/**
	 * notifyStatus
	 */
	@Override
	public void notifyStatus(String flag) {
		// Only ONLOADRESOURCE has an effect, which is to refresh the button images; other flags
		// are accepted and ignored, and a null flag throws.
		if (flag.equals("ONLOADRESOURCE"))
			backForward();
		else if (flag.equals("ONFORMRESUBMISSION"))
			;
		else if (flag.equals("ONPAGESTARTED")) {
		} else if (flag.equals("ONPAGEFINISHED")) {
		}
	}
	
	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();

		// Lifecycle callbacks are registered only when the activity is an IMOMLBaseActivityProxy;
		// destroyView undoes this.
		if( MOMLContextManager.getInstance().getActivity(getMomlContext().getMomlView()) instanceof IMOMLBaseActivityProxy )
		{
			IMOMLBaseActivityProxy contextWrapper = ( IMOMLBaseActivityProxy ) MOMLContextManager.getInstance().getActivity(getMomlContext().getMomlView());
			this.lifecycleCallbacks = new ActivityLifecycleListener(this);
			contextWrapper.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
		}
		
		
		clientControl = getAttrValue(("clientControl"));
		// The control button stays visible unless clientControl is "false" or controls is "none".
		// For example, an absent clientControl with controls="none" hides it.
		boolean controlVisible = null == clientControl || !clientControl.equals("false");
		
		String controls = getAttrValue("controls");
		if(MOMLMisc.isEqual(controls, "none"))
		{
			controlVisible = false;
		}
	
		setSupportZoom(getAttrValue("supportZoom"));
		

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		String userAgent = webSettings.getUserAgentString();
		// The marker is appended only once, in the form " MobileApp/<versionName> (<package>)". If
		// the package lookup throws, the version stays "0", and the package name stays empty if
		// getPackageName itself failed.
		if (!userAgent.contains("MobileApp/")) {
			String version = "0";
			String package_name = "";
			try
			{
				package_name = this.getContext().getPackageName();
				PackageInfo pInfo = this.getContext().getPackageManager().getPackageInfo( package_name, 0);
				version = pInfo.versionName; 
			}
			catch(Exception e)
			{}
			
			userAgent += " MobileApp/" + version + " (" + package_name + ")";
			webSettings.setUserAgentString(userAgent);
		}		
		
		java.lang.reflect.Method m = null;
		
		try {
			Class c = WebSettings.class;
            // Class.getMethod throws NoSuchMethodException rather than returning null, so on
            // platforms without these plugin methods the catch silently skips them.
            m = c.getMethod("setPluginsEnabled", boolean.class);
            if (m != null) {
                m.invoke(webSettings, true);
            }
        } catch (Exception e) {
        }
		
		// For Plugin
        try {
            Class c = WebSettings.class;
            m = c.getMethod("setPluginState", WebSettings.PluginState.class);
            if (m != null) {
                m.invoke(webSettings, WebSettings.PluginState.ON);
            }
        } catch (Exception e) {
        }
        
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		// Caching is disabled for loads, and clearCache(true) below also empties what is already
		// stored.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webSettings.setDatabaseEnabled(true);
		
		// The database path is set explicitly only below API 19.
		if  (Build.VERSION.SDK_INT < 19) {
			webSettings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/" );
		}
		
		
		webSettings.setAppCacheEnabled(true);		
		
		webSettings.setGeolocationEnabled(true);
        // The geolocation database lives under the resource manager's internet temp directory,
        // which is created first.
        String databaseDir = getMomlContext().getResourceManager().getInternetTempDir() + "geolocationDatabase/";
        FileUtil.makeDirs(databaseDir);
        webSettings.setGeolocationDatabasePath(databaseDir);
        
        m = null;
        
        try
        {
        	Class c = WebSettings.class;
        	// Reflection lets both file-URL access settings be turned off where they exist and
        	// skipped silently where they do not.
        	m = c.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
        	if (m != null) {
        		m.invoke(webSettings, false);
        	}
        }
        catch (Exception e)
        {}
        
        m = null;
        try
        {
        	Class c = WebSettings.class;
        	m = c.getMethod("setAllowFileAccessFromFileURLs", boolean.class);
        	if (m != null) {
        		m.invoke(webSettings, false);
        	}
        }
        catch (Exception e)
        {}
        
		
		// Installs the client created in the constructor; hook URLs added by setChildElement live
		// on this same object.
		WebViewClient webViewClient1 = baseWebViewClient;
		webView.setWebViewClient(webViewClient1);
		
		// 로드시 사이즈를 보기좋게 조정
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
		
		// Both dimensions are -1 (MATCH_PARENT), so the WebView fills the control.
		webView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
		
		webView.setDownloadListener(downloadListener);
		// History, form data and cache are wiped before the first load from setSrc.
		webView.clearHistory();
		webView.clearFormData();
		webView.clearCache(true);
		
		// This local hides the field; the field was already set inside createWebChromeClient to
		// the unwrapped client.
		WebChromeClient chromeClient = createWebChromeClient(null);
		
		// Lollipop 이상일 때 다음 처리를 추가한다.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			CookieManager cookieManager = CookieManager.getInstance();
			
			try {
				Class classtype = CookieManager.class;
		        Method method = classtype.getMethod("setAcceptThirdPartyCookies", WebView.class, Boolean.TYPE);
		        if (method != null) {
		        	method.invoke(cookieManager, webView, true);
		        }
			}
			catch (Exception ex) {}
			
			try {
				Class classtype = WebSettings.class;
		        Method method = classtype.getMethod("setMixedContentMode", Integer.TYPE);
		        if (method != null) {
		        	method.invoke(webSettings, WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		        }
			}
			catch (Exception ex) {}
			
			chromeClient = new WebChromeClientDecoratorAPI21(chromeClient);
		}
		
		webView.setWebChromeClient(chromeClient);
		
		// The WebView is added first, so the buttons added after it are drawn on top.
		addView(webView);
		buttons = new ArrayList();
		
		Resources resources = getMomlContext().getMomlView().getResources();
		// Each size casts density to int before multiplying, so density 2.75 gives 2 * 97 = 194
		// for the forward button width. The third layout argument is the gravity shared by all
		// four buttons.
		float density = resources.getDisplayMetrics().density;

		forwardButton = new Button(getWindowContext());
		android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(
				(int) density * 97, (int) density * 82, 83);
		
		layoutParams.setMargins((int) density * 139, 0, 0,(int) density * 8);		
		forwardButton.setLayoutParams(layoutParams);
		StateListDrawable stateDrawable = new ButtonDrawableFactory().createStateListDrawable(new BitmapDrawable(bitmapBackInert), new BitmapDrawable(bitmapBackInert));
		forwardButton.setBackgroundDrawable(stateDrawable);		
		// The forward button starts hidden, disabled and inert; it sits at index 0 of buttons.
		forwardButton.setVisibility(View.GONE);		
		forwardButton.setOnClickListener(new ForwardClickListener(this));
		forwardButton.setEnabled(false);
		buttons.add(forwardButton);
		addView(forwardButton);
				
		backButton = new Button(getWindowContext());
		layoutParams = new android.widget.FrameLayout.LayoutParams(
				(int) density * 79, (int) density * 76, 83);
		
		layoutParams.setMargins((int) density * 8, 0, 0,(int) density * 154);		
		backButton.setLayoutParams(layoutParams);
		stateDrawable = new ButtonDrawableFactory().createStateListDrawable(new BitmapDrawable(bitmapAgoInert), new BitmapDrawable(bitmapAgoInert));
		backButton.setBackgroundDrawable(stateDrawable);		
		// The back button starts hidden, disabled and inert at index 1.
		backButton.setVisibility(View.GONE);		
		backButton.setOnClickListener(new BackClickListener(this));
		backButton.setEnabled(false);
		buttons.add(backButton);
		addView(backButton);
		
		Button refreshButton = new Button(getWindowContext());
		layoutParams = new android.widget.FrameLayout.LayoutParams(
				(int) density * 97, (int) density * 91, 83);
		
		layoutParams.setMargins((int) density * 93, 0, 0, (int) density * 100);		
		refreshButton.setLayoutParams(layoutParams);	
		stateDrawable = new ButtonDrawableFactory().createStateListDrawable(new BitmapDrawable(bitmapRefreshOn), new BitmapDrawable(bitmapRefreshOff));
		refreshButton.setBackgroundDrawable(stateDrawable);			
		// The refresh button is held only by the list, at index 2; it stays enabled and uses its
		// on/off images.
		refreshButton.setVisibility(View.GONE);		
		refreshButton.setOnClickListener(new RefreshClickListener(this));
		buttons.add(refreshButton);
		addView(refreshButton);
		
		layoutParams = new android.widget.FrameLayout.LayoutParams(
				(int) density * 87, (int) density * 83, 83);		
		// The control button is left out of buttons and shows bitmapBtn1On; only its visibility
		// depends on controlVisible.
		controlButton = new Button(getWindowContext());
		controlButton.setLayoutParams(layoutParams);
		controlButton.setBackgroundDrawable(new BitmapDrawable(bitmapBtn1On));		
		
		controlButton.setOnClickListener(new ControlClickListener(this));		
		addView(controlButton);
		
		// control 여부 설정
		if(!controlVisible) {
			controlButton.setVisibility(View.GONE);
		}
		
		String actualSrc = getAttrValue("src");
		
		// src is read after all setup so the load uses the configured settings and clients.
		setSrc(actualSrc);
	
	}
	/**
	 * onPause
	 */
	public void onPauseWebView() {
		
		try {
			// WebView.onPause is looked up reflectively, and every failure, including exceptions
			// thrown by the call itself, is swallowed.
			Method method = Class.forName("android.webkit.WebView").getMethod("onPause", new Class[] {});
			method.invoke(webView,new Object[] {});
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (Exception e) {
		}
	}
	
	public void onResumeWebView() {
		
		try {			
			// The same reflective pattern resumes the WebView, with all failures ignored.
			Method method = Class.forName("android.webkit.WebView").getMethod("onResume", new Class[] {});
			method.invoke(webView,new Object[] {});
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (Exception e) {
		}
	}
	
	public void postUrl(String params) {
		String url, d;
		
		int pos = params.indexOf('?');
		if ( pos > 0 ) {
			url = params.substring(0, pos);
			d = params.substring(pos + 1);
		}
		else {
			url = params;
			d = "";
		}
		
		getWebView().postUrl(url, d.getBytes());
	}
	
	public void postUrlBase64(String url, String data) {
		
		// data를 base64로 decode해서 넣어주면 POST방식으로 Web호출한다.
		byte[] byteArrayData = null;
		// Base64.decode throws IllegalArgumentException for invalid input, so nothing is posted in
		// that case.
		byteArrayData = Base64.decode(data, Base64.DEFAULT);
		getWebView().postUrl(url, byteArrayData);
	}
	
	/**
	 * refresh
	 */
	public void refresh() {
		webView.reload();	
	}
	
	@Override
	public void removeView(MomlFrameLayoutBase view) {
		super.removeView(view);
		// The view is removed from this layout and also from the WebView's children.
		getWebView().removeView(view);
	}
	
	/**
	 * setChildElement
	 */
	@Override
	public void setChildElement(DocumentNode element, String dataSourceId, int row) {
		
		if (element.getItemSize() <= 0) {
			return;
		}

		for (int i = 0; i < element.getItemSize(); ++i) {

			DocumentNode childElement = (DocumentNode) element.getItem(i);

			if (childElement.getName().equals("LINKMAP")) {
				
				String baseUrl = childElement.getAttrValue("baseUrl");
				if (baseUrl == null) {
					baseUrl = "";
				}

				for (int j = 0; j < childElement.getItemSize(); ++j) {

					DocumentNode link = (DocumentNode) childElement.getItem(j);

					if (link.getName().equals("LINK")) {
						
						String url = link.getAttrValue("url");

						if (url == null || url.equals("")) {
							continue;
						}
						
						url = baseUrl + url;
						
						webViewClient.addHookUrl(url, link.getAttributes());
					}
				}
			} else if (childElement.getName().equals("OVERLAYMAP")) {
			}
		}
	}
	
	/**
	 * setMOMLAttribute
	 */
	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		
		// Copies the deprecated loadSrc attribute into src, so setSrc in onInitialUpdate sees it.
		copyDeprecatedAttr("loadSrc", "src");
	}
	
	/**
	 * setPreVisibility
	 */	
	@Override
	public void setPreVisibility(BaseControl baseControl, int i, int j, int k) {
		super.setPreVisibility(baseControl, i, j, k);

		// Registers as a WEBVIEW_PAGE action-history entry only when all three visibility
		// arguments are VISIBLE; destroyView removes the entry.
		if (i == View.VISIBLE && j == View.VISIBLE && k == View.VISIBLE) {
			getMomlContext().getActionHistoryManager().add("WEBVIEW_PAGE", (Object) this);
		}
	}
	
	/**
	 * setSrc
	 */
	public void setSrc(String src) {
		
		// Plain sources go through AgateScriptBridge.evaluate; empty values, inline HTML starting
		// with '<' and javascript: URLs are left as they are. The evaluated value is what gets
		// stored in the src attribute.
		if(MOMLMisc.isNotEmpty(src) && src.charAt(0) != '<' && !src.startsWith("javascript:")) {

			AgateScriptBridge s = 
					new AgateScriptBridge(getMomlContext(), new CallContext(this), null);
			
			src = s.evaluate(src);
		}
		
		setAttrValue("src", src);
		
		if (TextUtils.isEmpty(src)) {
			webView.loadUrl("");
		}
		else {
			if (src.charAt(0) == '<') {
				// Inline HTML is loaded with the fixed base URL "MOMLWebViewUrl", UTF-8 and no
				// history URL.
				webView.loadDataWithBaseURL("MOMLWebViewUrl", src, "text/html", "UTF-8", null);
			}
			else if (src.startsWith("javascript:")) {
				webView.loadUrl(src);
			}
			else {	
				String path = MOMLMisc.resolvePath(uiElement.getRelativePath(), src);
	
				String absFile = getMomlContext().getResFileManager().calculateResPath(path);
				
				if (absFile.startsWith("embed:/")) {
					absFile = "file:///android_asset/" + absFile.substring("embed:/".length());
				}
				
				if (absFile.startsWith("storage:/")) {
					absFile = "file:///" + absFile.substring("storage:/".length());
				}
				
				webView.loadUrl(absFile);
			}
		}
	}
	
	public void setSupportZoom(String str) {
		// Only "true" or "false", in any case, changes the settings; any other value, null
		// included, leaves zoom as it was.
		if ("true".equalsIgnoreCase(str)) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
			
			
		} else if ("false".equalsIgnoreCase(str)) {
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setSupportZoom(false);
		}
	}

	/**
	 * updateImage
	 */
	@Override
	public void updateImage(String attrName, Drawable bmpDrawable, String colorStr) {
		super.updateImage(attrName, bmpDrawable, colorStr);

		// Only a parsable colour is applied as the WebView background. A colour with alpha below
		// 255 also switches to a software layer below API 16, and any parse or apply exception is
		// ignored.
		if (MOMLColor.isColor(colorStr)) {
			try {
				int color = MOMLColor.parseColor(colorStr);

				webView.setBackgroundColor(color);

				if (Color.alpha(color) < 255) {
					if (android.os.Build.VERSION.SDK_INT < 16) {
						enableSoftwareLayer(webView);
					}
				}
			} catch( Exception e )
			{
			}
		}
	}
}
