/*
 * Holds the application-level settings of a MOML app and exposes them to scripts as the
 * "application" object. The constructor reads package name and version from the package manager,
 * then calls loadAppInfos(null) to install defaults. A later loadAppInfos(url) resets those
 * defaults and fills them from the parsed app descriptor; it also derives the data path, the saved
 * user theme and the string resources. Two show/hide pairs manage a reference-counted overlay on
 * the MOML view that blocks touches and can show a spinner, and every view change is done on the
 * main UI thread.
 */
package org.fenmevex.moml.framework.pub.object;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.ContainerResolver;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.LockScreenTouchListener;
import org.fenmevex.moml.core.framework.Log2;
import org.fenmevex.moml.core.framework.PathType;
import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLLogHandler;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Settings parsed by loadAppInfos stay in plain fields until the next load; the getters return
 * them as stored, apart from getAppName, getRelativePath and getNetworkTimeout, which derive a
 * fallback.
 */
public class MOMLApplication extends DeviceBase {
	private String logFilter = "";
	private String appName = "";
	private String suppressErrorFilter = "";
	public static final String CLASS_NAME = MOMLApplication.class.getName();
	public static final String OBJ_NAME = "application";
	private String orientation = "default";
	private String folderName = "";
	private String baseUrl = "";
	private String dataPath = "";
	private String startUrl = "";
	private String backgroundSound = "";
	private String updateInfoUrl = "";
	private String realTimeType = "none";
	private String themeName = "";
	private String themeSrc = "";
	private String embedSrcCopy = "false";
	private String orientationChangeEffect = "none";
	private String uiDefaultResolution;
	private String requiredMomlVersion = "";
	private String packageName = "";
	private String networkRequestMethod;
	private String version = "";
	private String versionName = "";
	private String networkTimeoutText;
	private String device = "";
	private String stringSrc = "";
	/**
	 * Receives the delayed message queued by showLockScreen when the first progress lock is taken;
	 * dismissLockScreen removes that message once the last lock is released.
	 */
	private Handler lockScreenHandler;
	/**
	 * Number of show calls not yet matched by a hide call, for both overlay kinds; the overlay is
	 * attached on the transition 0 to 1 and removed on 1 to 0.
	 */
	private int lockCount = 0;
	/**
	 * Counts only the progress locks, so the spinner can be removed while transparent locks still
	 * keep the overlay in place.
	 */
	private int progressCount = 0;
	/**
	 * Milliseconds between the first progress lock and the spinner appearing, so short locks never
	 * flash it.
	 */
	private long lockScreenDelay = 100;
	private FrameLayout lockScreenLayout;
	private ProgressBar progressBar;
	/**
	 * Checked by attachProgressBar so a delayed message that arrives after the spinner was
	 * dismissed adds nothing.
	 */
	private boolean lockScreenShown;
	/**
	 * A ratio, not a percent: loadAppInfos divides the descriptor's toleranceRatio by 100, so "5"
	 * is stored as 0.05.
	 */
	private float autoFitToleranceRatio = 1.0F;
	private String autoFitBackgroundImg = "embed:/org_fenmevex_moml_framework/application/autoFitBackground.png";
	/**
	 * Built once by getObjectApiInfo and shared by all instances.
	 */
	public static ObjectApiInfo objApiInfo;
	private MOMLElement appElement;
	
	@Override
	public String getDefaultName() {
		return OBJ_NAME;
	}
	
	/**
	 * Reading the package info here means getPackageName, getVersion and getVersionName keep their
	 * values across later loadAppInfos calls, because resetDefaults does not touch them.
	 */
	public MOMLApplication(MOMLContext momlContext) {
		super(momlContext);
		// shows the progress bar once the delay after the first progress lock has passed
		lockScreenHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				attachProgressBar();
			}
		};
		
		try {
			Context c = momlContext.getMomlView().getContext();
			packageName = c.getPackageName();
			PackageInfo pi = c.getPackageManager().getPackageInfo(packageName, 0);
			version = pi.versionCode + "";
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		loadAppInfos(null);
	}
	
	/**
	 * Builds the script API table on first use: each entry links a script-visible name to a Java
	 * method name, an argument count and version strings. The two runScript entries share one name
	 * and differ only by argument count, 1 or 2.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if(objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(OBJ_NAME, "1.1.8", "1.0.2", "", MOMLApplication.class.getSuperclass());
			
			objApiInfo.registerProperty("logFilter", null, "1.1.6", "1.1.6", "");
			objApiInfo.registerProperty("orientation", null, "1.1.6", "1.1.6", "");
			objApiInfo.registerProperty("suppressErrorFilter", null, "1.1.6", "1.1.6", "");
			
			objApiInfo.registerMethod("url", null, false, 0, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("name", "getAppName", 0, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("terminate", "terminate", 0, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("load", "load", 1, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("runScript", "runScript", true, 1, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("runScript", "runScript", true, 2, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("version", "getVersion", 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("versionName", "getVersionName", 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("loadTheme", "loadTheme", 1, "1.0.7", "1.0.7", "");
			objApiInfo.registerMethod("themeSrc", "getThemeSrc", 0, "1.0.7", "1.0.7", "");
			objApiInfo.registerMethod("log", "log", 2, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("width", null, 0, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("height", null, 0, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("isObject", null, 1, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("packageName", "getPackageName", 0, "1.1.8", "1.1.8", "");
		}
		return objApiInfo;
	}
	
	/**
	 * On API level 8 and above this prefers the external cache directory and falls back to
	 * internal cache when that is missing or not a directory. On older levels it uses
	 * <external>/Android/data/<package>/cache when it exists, else <data dir>/cache.
	 */
	private static File resolveCacheDirectory(Context context) {
		File cacheDir = null;
		if(Build.VERSION.SDK_INT > 7) {
			cacheDir = context.getExternalCacheDir();
			if (cacheDir == null || !cacheDir.isDirectory()) {
				cacheDir = context.getCacheDir();
			}
		} else {
			File externalAndroidDataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/cache");
			if(externalAndroidDataDir.isDirectory()) {
				cacheDir = externalAndroidDataDir;
			} else {
				cacheDir = new File(Environment.getDataDirectory(), "cache");
			}
		}
		return cacheDir;
	}
	
	/**
	 * Run at the start of every loadAppInfos so settings from a previous descriptor do not leak
	 * into one that omits those elements.
	 */
	private void resetDefaults() {
		autoFitToleranceRatio = 1.0F;
		autoFitBackgroundImg = "embed:/org_fenmevex_moml_framework/application/autoFitBackground.png";
		appName = "";
		folderName = "";
		baseUrl = "";
		dataPath = "";
		startUrl = "";
		backgroundSound = "";
		updateInfoUrl = "";
		realTimeType = "none";
		
		themeName = "";
		themeSrc = "";
		embedSrcCopy = "false";
		setOrientationChangeEffect("none");
		
		requiredMomlVersion = "";
		device = "";
		
		logFilter = "";
		orientation = "default";
		
		stringSrc = "";
	}
	
	/**
	 * Falls back in three steps: the NAME element's name, then the installed app label, then the
	 * last dot segment of the package name. For example, package "org.sample.viewer" with no label
	 * gives "viewer".
	 */
	public String getAppName() {
		String ret = "";
		if(MOMLMisc.isNotEmpty(appName))
		{
			ret = appName;
		}
		else
		{
			ret = "";
			try {
				String packageName = getWindowContext().getPackageName();
		        PackageInfo packageInfo;
		        packageInfo = getWindowContext().getPackageManager().getPackageInfo(packageName, 0);
		        ret = (String) getWindowContext().getPackageManager().getApplicationLabel(packageInfo.applicationInfo);
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			if(MOMLMisc.isNotEmpty(ret) == false) {
				String packageName = getWindowContext().getPackageName();
				if(MOMLMisc.isNotEmpty(packageName))
				{
					String[] split = packageName.split("\\.");
					if(split != null && split.length > 0)
					{
						return split[split.length - 1];
					}
				}
				
				ret = "";
			}
		}
		return ret;
	}
	
	public String getAutoFitBackgroundImg() {
		return autoFitBackgroundImg;
	}
	
	public float getAutoFitToleranceRatio() {
		return autoFitToleranceRatio;
	}
	
	public String getBackgroundSound() {
		return backgroundSound;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}

	public String getDataPath() {
		return dataPath;
	}

	public String getFolderName() {
		return folderName;
	}
	
	public String getEmbedSrcCopy() {
		return embedSrcCopy;
	}
	public int getLockCount() {
		return lockCount;
	}
	
	public String getLogFilter() {
		return logFilter;
	}
	
	public String getNetworkRequestMethod() {
		return networkRequestMethod;
	}
	
	/**
	 * Returns -1 when the NETWORK element gave no timeout. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getNetworkTimeout() {
		if(networkTimeoutText == null || networkTimeoutText.length() == 0)
			return -1;
		return Integer.parseInt(networkTimeoutText);
	}
	
	public String getOrientation() {
		return orientation;
	}
	
	public String getOrientationChangeEffect() {
		return orientationChangeEffect;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getRealTimeType() {
		return realTimeType;
	}
	
	/**
	 * Used as the base for resolving relative resource paths such as the user theme and the string
	 * source; it is "embed:/" when no descriptor path is known.
	 */
	public String getRelativePath() {
		String path = null;
		if(getAppElement() != null) {
			path = getAppElement().getRelativePath();
		}
		if(!MOMLMisc.isNotEmpty(path)) {
			path = "embed:/";
		}
		return path;
	}
	public String getRequiredMomlVersion() {
		return requiredMomlVersion;
	}

	@Override
	public float[] getScreenSize() {
		return null;
	}

	public String getStartUrl() {
		return startUrl;
	}

	public String getSuppressErrorFilter() {
		return suppressErrorFilter;
	}

	public String getThemeName() {
		return themeName;
	}
	
	public String getThemeSrc() {
		return themeSrc;
	}
	
	public String getThemeUrl() {
		return themeSrc;
	}
	
	public String getUiDefaultResolution() {
		return uiDefaultResolution;
	}
	
	public String getUpdateInfoUrl() {
		return updateInfoUrl;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public int height() {
		return getMomlContext().getMomlView().getHeight();
	}
	
	/**
	 * Views may only be changed on the main UI thread, so calls from other threads are posted to
	 * mainUIHandler. Every hide call must match an earlier show call, or the counters in
	 * dismissLockScreen go out of step.
	 */
	public void hideProgressLockScreen(final String lockName) {
		if(isOnMainThread()) {
			dismissLockScreen(true);
		} else {
			getMomlContext().mainUIHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dismissLockScreen(true);
				}
			});
		}
	}
	
	/**
	 * Same threading rule as hideProgressLockScreen, but it releases a transparent lock, which
	 * leaves progressCount unchanged.
	 */
	public void hideTransparentLockScreen(final String lockName) {
		if(isOnMainThread()) {
			dismissLockScreen(false);
		} else {
			getMomlContext().mainUIHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dismissLockScreen(false);
				}
			});
		}
	}
	
	/**
	 * Returns false for an empty path or an empty filter. The filter is a "|" list checked in two
	 * passes: any negated entry that matches rejects the path, and only then can a plain entry
	 * enable it. With filter "ui*|!uiTimer", path "uiTimer" is rejected in the first pass, while
	 * "uiList" matches prefix "ui" in the second.
	 */
	public boolean isEnabledLog(String path) {
		boolean isEnabledLog = false;
		if(MOMLMisc.isNotEmpty(path) == false)
		{
			
		}
		else
		{
			String logFilter = this.logFilter;
			if(logFilter.equals("all"))
			{
				isEnabledLog = true;
			}
			else
			{
				String[] split = logFilter.split("\\|");
				// negated entries ("!name", "!prefix*") win over everything else
				for(int i = 0; i < split.length; i++)
				{
					String filterWord = split[i];
					if(filterWord.equals("!all") || filterWord.equals("!") || filterWord.equals("!*"))
					{
						return false;
					}
					else
					{
						int compLen = filterWord.length();
						if(filterWord.startsWith("!"))
						{
							String filterWordSub = filterWord.substring(1);
							if(filterWordSub.endsWith("*"))
							{
								compLen -= 1;
								
								String findStr = filterWordSub.substring(0, compLen);
								if(path.startsWith(findStr))
								{
									return false;
								}
							}
							
							if(filterWordSub.equals(path))
							{
								return false;
							}
						}
					}
				}
				
				// "all" or "*" enables every path. An entry ending in "*" matches by prefix:
				// "net*" gives compLen 3 and findStr "net". Any other entry must equal the path
				// exactly.
				for(int i = 0; i < split.length; i++)
				{
					String filterWord = split[i];
						
					if(filterWord.equals("all") || filterWord.equals("*"))
					{
						isEnabledLog = true;
						break;
					}
					else
					{
						int compLen = filterWord.length();
						if(filterWord.endsWith("*"))
						{
							compLen -= 1;
							
							String findStr = filterWord.substring(0, compLen);
							if(path.startsWith(findStr))
							{
								isEnabledLog = true;
								break;
							}
						}
						
						if(filterWord.equals(path))
						{
							isEnabledLog = true;
							break;
						}
					}
				}
			}
		}
		return isEnabledLog;
	}
	
	/**
	 * Looks first among registered objects and then among UI containers, so a name found by either
	 * counts as an object.
	 */
	public boolean isObject(CallContext ctx, String path) {
		boolean isUIObject = false;
		if(getMomlContext().getObjectManager().findObject(path) != null)
		{
			isUIObject = true;
		}
		else
		{
			getMomlContext().getUIManager();
			if(ContainerResolver.findContainer(ctx, path, false) != null)
			{
				isUIObject = true;
			}
		}
		return isUIObject;
	}
	
	/**
	 * Clears the navigation history first so the new page starts a fresh back stack. The path is
	 * resolved against the caller's relative path, not the application's.
	 */
	public void load(CallContext ctx, String filePath) {
		getMomlContext().getMomlViewInternal().getHistory().clear();
		
		String filePath2 = MOMLMisc.resolvePath(	ctx.getRelativePath(), filePath);
		
		getMomlContext().getMomlViewInternal().loadUrl(filePath2);
	}
	
	/**
	 * Saves the theme URL as a setting and reloads the current page. The theme is then picked up
	 * by the userTheme lookup in loadAppInfos, which runs only when it is given a non-null URL.
	 */
	public void loadTheme(String url) {
		getMomlContext().getMomlViewInternal().getHistory().clear();
		writeSetting("userTheme", url);
		String fileUrl = getMomlContext().getMomlViewInternal().getCurrentUrl();
		
		getMomlContext().getMomlViewInternal().loadUrl(fileUrl);
	}
	
	/**
	 * Writes only when isEnabledLog accepts the tag. The message goes both to registered log
	 * handlers and to Log2 as "[tag] msg".
	 */
	public void log(String tag, String msg) {
			
		if(isEnabledLog(tag))
		{
			String msgFormat = "[" + tag + "] " + msg;
			
			MOMLLogHandler.notifyLog("application", "MOMLLOG", msgFormat);
			Log2.log("MOMLLOG", msgFormat);
		}
		
	}
	
	public String runScript(CallContext ctx, String script) {
		return AgateScriptBridge.evaluate(ctx, script);
	}
	
	/**
	 * Runs the script in the context of the container found for momlUrl rather than the caller's;
	 * returns null when no container matches.
	 */
	public String runScript(CallContext ctx, String momlUrl, String script) {
		getMomlContext().getUIManager();
		MOMLUIFrameLayout destUI = ContainerResolver.findContainer(ctx, momlUrl, false);
		String ret = null;
		if(destUI != null)
		{
			CallContext ctx2 = new CallContext(destUI, destUI, true);
			ret = AgateScriptBridge.evaluate(ctx2, script);
		}
		else
		{
			
		}
		return ret;
	}
	
	public void setLogFilter(String logFilter) {
		this.logFilter = logFilter;
	}
	
	/**
	 * Null, or a value matching none of the branches, leaves both the activity and the stored
	 * orientation unchanged. "default" restores the screenOrientation declared for the activity,
	 * and a failed lookup also returns without change. The endsWith checks are case-sensitive, so
	 * "defaultLandscape" gives fixed landscape while "landscape" gives sensor landscape. Nothing
	 * is stored when no activity is registered for this view.
	 */
	public void setOrientation(String orientation) {
		if(orientation != null) {
			Activity activity = MOMLContextManager.getInstance().getActivity(getMomlContext().getMomlView());
			if(activity != null)
			{
				{
					activity.getRequestedOrientation();
					int newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					
					if(orientation.equals("default"))
					{
						try {
							newOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_ACTIVITIES).screenOrientation;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							return;
						}
					}
					else if(orientation.endsWith("defaultLandscape"))
					{
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					}
					else if(orientation.endsWith("defaultPortrait"))
					{
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					}
					else if(orientation.endsWith("landscape"))
					{
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					}
					else if(orientation.endsWith("portrait"))
					{
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
					}
					else if(orientation.endsWith("all"))
					{
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
					}
					else
					{
						return;
					}
					
					this.orientation = orientation;
					activity.setRequestedOrientation(newOrientation);
				}
			}
		}
	}
	
	public void setSuppressErrorFilter(String suppressErrorFilter) {
		this.suppressErrorFilter = suppressErrorFilter;
	}
	
	/**
	 * Posted to the main thread when needed, like the hide methods. Each call must be matched by
	 * one hideProgressLockScreen.
	 */
	public void showProgressLockScreen(final String lockName) {
		if(isOnMainThread()) {
			showLockScreen(true);
		} else {
			getMomlContext().mainUIHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showLockScreen(true);
				}
			});
		}
	}
	
	public void showTransparentLockScreen(final String lockName) {
		if(isOnMainThread()) {
			showLockScreen(false);
		} else {
			getMomlContext().mainUIHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showLockScreen(false);
				}
			});
		}
	}
	
	/**
	 * Assumes the window context is an Activity; the cast throws ClassCastException otherwise.
	 */
	public void terminate() {
		Activity activity = (Activity) getWindowContext();
		activity.finish();
	}
	
	public String url() {
		String fileUrl = getMomlContext().getMomlViewInternal().getCurrentUrl();
		return fileUrl;
	}
	
	public int width() {
		return getMomlContext().getMomlView().getWidth();
	}
	
	/**
	 * Runs from the delayed handler message. It adds the spinner only while a lock is still held
	 * and the spinner phase is active, and only if the overlay has no child yet, so repeated
	 * messages cannot add it twice. The spinner is created once at 100x100, centered, and reused.
	 */
	private void attachProgressBar() {
		if(lockCount > 0 && lockScreenShown) {
			if(lockScreenLayout.getChildCount() <= 0) {
				if(progressBar == null) {
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
					lp.gravity = Gravity.CENTER;
					progressBar = new ProgressBar(getWindowContext());
					progressBar.setLayoutParams(lp);
				}
				lockScreenLayout.addView(progressBar);
			}
		}
	}
	
	private MOMLElement getAppElement() {
		return appElement;
	}
	
	/**
	 * Settings live under the resolved data path, so loadAppInfos must finish resolving dataPath
	 * before it reads the userTheme setting.
	 */
	private String getSettingsDirectory() {
		return getDataPath() + "org.fenmevex.moml.framework.application/";
	}
	
	private boolean isOnMainThread() {
		return Thread.currentThread().getId() == getMomlContext().mainUIThread.getId();
	}
	
	/**
	 * Returns null when the file is missing, unreadable or fails to read, and an empty string for
	 * an empty file. The content is read in 1024-char chunks until read returns -1.
	 */
	private String readSetting(String settingName) {
		String contents = null;
		
		String filePath = getSettingsDirectory() + "" + settingName + ".setting";
		File file = new File(filePath);
		try {
			if (file.canRead()) {
				
				FileReader reader = new FileReader(file);
				
	            StringBuffer sb = new StringBuffer();
				final int BUF_SIZE = 1024;
	            char[] cbuf = new char[BUF_SIZE];
	            for (;;) {
	                int readLen = reader.read(cbuf);
	                if (-1 == readLen) {
	                	contents = sb.toString();
	                	break;
	                } else {
	                    sb.append(String.valueOf(cbuf, 0, readLen));
	                }
	            }
	            reader.close();
				return contents;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contents;
	}
	
	/**
	 * Creates the parent directories and the file when needed and overwrites any previous value.
	 * If the write fails, it reports error "application.setting.fileWrite" with the file path
	 * through the MOML context instead of throwing.
	 */
	private void writeSetting(String settingName, String value) {
        boolean result = false;
		String filePath = getSettingsDirectory() + "" + settingName + ".setting";
		File file = new File(filePath);
		try {
			String dirPath = file.getParent();
			new File(dirPath).mkdirs();
			
			file.createNewFile();
			if (file.canWrite()) {
				
				FileWriter writer = new FileWriter(file);
				writer.write(value);
				writer.flush();
				writer.close();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!result)
		{
			getMomlContext().setError("application.setting.fileWrite", "Can't write setting to file", filePath);
		}
	}
	
	private void setOrientationChangeEffect(String orientationChangeEffect) {
		if(orientationChangeEffect == null) {
			this.orientationChangeEffect = "none";
		} else {
			this.orientationChangeEffect = orientationChangeEffect;
		}
	}
	
	/**
	 * The first lock adds a full-size overlay to the MOML view, and its touch listener is attached
	 * there. The first progress lock schedules the spinner lockScreenDelay ms later.
	 */
	private void showLockScreen(boolean isProgress) {
		lockScreenShown = true;
		lockCount++;
		if(isProgress) {
			progressCount++;
		}
		
		if(lockScreenLayout == null) {
			lockScreenLayout = new FrameLayout(getWindowContext());
		}
		
		if(lockCount == 1) {
			MOMLView parent = getMomlContext().getMomlView();
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			
			lockScreenLayout.setOnTouchListener(new LockScreenTouchListener());
			
			parent.addView(lockScreenLayout, lp);
			// Measures the overlay right after it is added, before any spinner is placed in it.
			lockScreenLayout.measure(0, 0);
		}
		
		if(progressCount == 1) {
			lockScreenHandler.sendEmptyMessageDelayed(0, lockScreenDelay);
		}
	}
	
	/**
	 * When progressCount reaches 0 the spinner is removed, even if transparent locks keep the
	 * overlay. When lockCount reaches 0 the pending spinner message is cancelled and the overlay
	 * is detached and emptied for reuse.
	 */
	private void dismissLockScreen(boolean isProgress) {
		lockCount--;
		if(isProgress) {
			progressCount--;
		}
		
		if(progressCount == 0) {
			lockScreenShown = false;
			lockScreenLayout.removeView(progressBar);
		}
		
		if(lockCount == 0) {
			lockScreenHandler.removeMessages(0);
			lockScreenShown = false;
			MOMLView parent = getMomlContext().getMomlView();
			
			parent.removeView(lockScreenLayout);
			lockScreenLayout.removeAllViews();
		}
		
	}
	
	
	private static void trimToParentPath(String startUrl) {
		if(startUrl != null) {
			if(startUrl.contains("/")) {
				startUrl = startUrl.substring(0, startUrl.lastIndexOf("/"));
			}
		}
	}
	
	/**
	 * Parses the app descriptor at url; a null or empty url yields an empty element, so only
	 * defaults apply. A url with no path type gets an "embed:" prefix and a "/" where needed, so
	 * "app.xml" becomes "embed:/app.xml" for base-URL extraction. Each known child element name
	 * fills its own settings. Missing values are then derived in order: base URL, data path,
	 * folder name, the user theme and the string resources.
	 */
	public void loadAppInfos(String url) {
		resetDefaults();
		MOMLElement appElement = null;
		String fullUrl;
		if(MOMLMisc.isNotEmpty(url)) {
			CallContext ctx = new CallContext(getMomlContext().getMomlView().getRootContainer());
			AgateScriptBridge bridge = new AgateScriptBridge(getMomlContext(), ctx);
			String relativePath = "";
			if(MOMLMisc.isPathType(PathType.NONE, url)) {
				relativePath = relativePath + "embed:";
				if(url.startsWith("/") == false) {
					relativePath = relativePath + "/";
				}
				fullUrl = relativePath + url;
			} else {
				fullUrl = url;
			}
			
			appElement = (MOMLElement) bridge.readElements(relativePath, url).get(0);
			// Resets the script bridge's shared state once the descriptor has been read.
			AgateScriptBridge.reset();
		} else {
			appElement = new MOMLElement();
			fullUrl = url;
		}
		
		this.appElement = appElement;
		int size = appElement.getItemSize();
		
		MOMLElement curEl;
		for(int i = 0; i < size; i++) {
			curEl = appElement.getItem(i);
			if(curEl.getName().equals("NAME")) {
				appName = curEl.getAttrValue("name");
				folderName = curEl.getAttrValue("appFolder");
			} else if(curEl.getName().equals("BASE")) {
				baseUrl = curEl.getAttrValue("url");
			} else if(curEl.getName().equals("DATAPATH")) {
				dataPath = curEl.getAttrValue("path");
			} else if(curEl.getName().equals("START")) {
				startUrl = curEl.getAttrValue("url");
				backgroundSound = curEl.getAttrValue("backgroundSound");
				trimToParentPath(startUrl);
			} else if(curEl.getName().equals("UPDATEINFO")) {
				updateInfoUrl = curEl.getAttrValue("url");
				String updateInfoRealTimeType = curEl.getAttrValue("realTimeType");
				if(MOMLMisc.isNotEmpty(updateInfoRealTimeType)) {
					realTimeType = updateInfoRealTimeType;
				}
			} else if(curEl.getName().equals("RESOLUTION")) {
				uiDefaultResolution = curEl.getAttrValue("resolution");
			} else if(curEl.getName().equals("THEME")) {
				// The theme name is taken from "default", then "android", then the literal
				// "default".
				themeName = curEl.getAttrValue("default");
				if(themeName == null) {
					themeName = curEl.getAttrValue("android");
				}
				if(themeName == null) {
					themeName = "default";
				}
				
				themeSrc = curEl.getAttrValue("src");
			} else if(curEl.getName().equals("REQUIRED")) {
				requiredMomlVersion = curEl.getAttrValue("moml");
				device = curEl.getAttrValue("device");
			} else if(curEl.getName().equals("ORIENTATION")) {
				setOrientationChangeEffect(curEl.getAttrValue("effect"));
				String type = curEl.getAttrValue("type");
				setOrientation(type);
				
			} else if(curEl.getName().equals("AUTOFIT")) {
				// A missing attribute makes parseFloat throw, and so does an unparseable one;
				// either way the catch restores 1.0.
				try {
					autoFitToleranceRatio = Float.parseFloat(curEl.getAttrValue("toleranceRatio")) / 100;
				} catch (Exception e) {
					autoFitToleranceRatio = 1.0F;
				}
				String autoFitBackgroundImg = curEl.getAttrValue("backgroundImg");
				if(MOMLMisc.isNotEmpty(autoFitBackgroundImg)) {
					this.autoFitBackgroundImg = autoFitBackgroundImg;
				} else {
					this.autoFitBackgroundImg = "embed:/org_fenmevex_moml_framework/application/autoFitBackground.png";
				}
			} else if(curEl.getName().equals("NETWORK")) {
				networkRequestMethod = curEl.getAttrValue("requestMethod");
				networkTimeoutText = curEl.getAttrValue("timeout");
			} else if(curEl.getName().equals("DEBUG")) {
				embedSrcCopy = curEl.getAttrValue("embedSrcCopy", "false");
				suppressErrorFilter = curEl.getAttrValue("suppressError", "");
				logFilter = curEl.getAttrValue("log", "");
			} else if(curEl.getName().equals("STRING")) {
				stringSrc = curEl.getAttrValue("src");
			}
		}
		
		// Without a BASE element the base URL comes from the descriptor URL itself.
		if(!MOMLMisc.isNotEmpty(baseUrl)) {
			baseUrl = MOMLMisc.extractBaseUrl(fullUrl);
		}
		
		if(!MOMLMisc.isNotEmpty(dataPath)) {
			dataPath = "[default]";
		}
		
		// The folder name names the per-app storage directory, so it falls back to the app label
		// and then to "UnknownPackageName" rather than staying empty.
		if(!MOMLMisc.isNotEmpty(folderName)) {
			PackageInfo packageInfo;
			try {
				packageInfo = getWindowContext().getPackageManager().getPackageInfo(getWindowContext().getPackageName(), 0);
				folderName = (String) getWindowContext().getPackageManager().getApplicationLabel(packageInfo.applicationInfo);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		if(!MOMLMisc.isNotEmpty(folderName)) {
			folderName = "UnknownPackageName";
		}
		
		String cacheFilePath = null;
		
		File cacheDir = resolveCacheDirectory(getWindowContext());
		
		if(cacheDir != null) {
			cacheFilePath = cacheDir.getAbsolutePath();
		}
		
		// "[default]" in the data path is replaced by <storage>/<folderName>/MOML/
		if(cacheFilePath != null) {
			String sharedStorageFilePath = cacheFilePath;
			
			sharedStorageFilePath += "/";
			
			// For example, cache dir "/x/cache" and folder "MyApp" turn "[default]" into
			// "/x/cache/MyApp/MOML/". A DATAPATH value that contains the same token is expanded
			// the same way.
			dataPath = dataPath.replace("[default]", sharedStorageFilePath + folderName + "/MOML/");
		}
		else
		{
			// Used when no cache directory was found; it falls back to the root of external
			// storage.
			String sharedStorageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			sharedStorageFilePath += "/";
			dataPath = dataPath.replace("[default]", sharedStorageFilePath + folderName + "/MOML/");
		}
		
		// A saved theme overrides the descriptor's THEME src only if its resource exists; a stale
		// entry is cleared, so the check is not repeated on the next load.
		if(url != null) {
			String tmpUserTheme = readSetting("userTheme");
			if(MOMLMisc.isNotEmpty(tmpUserTheme)) {
				String tmpUserThemeMomlPath = MOMLMisc.resolvePath(getRelativePath(), tmpUserTheme);
				if(getMomlContext().getResFileManager().isResourceExist(tmpUserThemeMomlPath)) {
					themeSrc = tmpUserTheme;
				} else {
					writeSetting("userTheme", "");
					Log2.log("MOMLApplication", "userTheme ('" + tmpUserTheme + "') file not found.");
				}
			}
		}
		
		// The string source may contain script expressions, so it is resolved first and then made
		// relative to the app path. Error reporting is suppressed while it loads and restored to
		// its earlier state afterwards.
		if(MOMLMisc.isNotEmpty(stringSrc)) {
			boolean silentOld = getMomlContext().getErrorManager().setSuppressed(true);
			CallContext ctx = new CallContext(getMomlContext().getMomlView().getRootContainer());
			MOMLRes momlRes = getMomlContext().getObjectManager().res;
			String stringSrc2 = AgateScriptBridge.resolveText(getMomlContext(), ctx, stringSrc);
			momlRes.load(ctx, MOMLMisc.resolvePath(getRelativePath(), stringSrc2));
            getMomlContext().getErrorManager().setSuppressed(silentOld);
		}
	}
	
}
