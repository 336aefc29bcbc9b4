/*
 * Holds process-wide state: the device-derived user id, server endpoint constants, the database
 * manager, the image loader setup and an in-memory ad list. onCreate has to set myId before it
 * builds ROUTING_KEY from it. MainActivity reads HOME_URL, MARKET_TYPE, APP_TYPE and getMyId()
 * from here.
 */
package com.rennovan.lip;

import android.app.Application;
import android.content.Context;

import com.rennovan.lip.db.DBManager;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TalkApplication extends Application{
	private final static String DEBUG_TAG = "##TalkApplication";
	
	/**
	 * Read once when the class loads, so the property has to be set before then for HOME_URL to
	 * use it.
	 */
	public static final String IP = System.getProperty("lip.ip", "203.0.113.10"); // -Dlip.ip points the app at another server
	public static final String MARKET_TYPE = "G";
	public static final String APP_TYPE = "LT";
	public static final String OUT_POINT = "30";//초대시보내주는 포인트
	 
	/**
	 * Callers append paths such as "api/talk/versionCheck.json".
	 */
	public static final String HOME_URL = "http://"+IP+":8080/";
	
	public static final String ACTION_MESSAGE  = "com.talktalk.MESSAGE";
    public static final String ACTION_RELOAD  = "com.talktalk.RELOAD";
	
    public static final int PORT = 5672;
	public static final String SERVER_USER_ID = "lip";
	public static final  String SERVER_PASSWORD = "SERVER_PASSWORD_PLACEHOLDER";
	/**
	 * Mutable and empty until onCreate sets it to "TO:" plus the device id.
	 */
	public static  String ROUTING_KEY = "";
	
	public DBManager mDbManager = null;

	/**
	 * Empty until onCreate fills it from Util.getDeviceUid.
	 */
	private String myId = "";
	
	public String page = "1";
	public String myName="";
	public String myImg="";
	
	private ArrayList<HashMap> adList = new ArrayList<HashMap>();
	
	public boolean isAdPopup = false;
	
	public boolean isLogin = false;
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		myId = Util.getDeviceUid(this);
		
		initImageLoader(getApplicationContext());	
		// mDbManager is still null at this point, so the call creates the manager.
		mDbManager = instanceDBmanager();
		
		ROUTING_KEY = "TO:"+myId;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public String getMyId() {
		return myId;
	}
	
	public String getMyName() {
		return myName;
	}
	
	public String getMyImg() {
		return myImg;
	}
	
	/**
	 * Creates the manager on first use; later calls return the same instance.
	 */
	public DBManager instanceDBmanager() {
		if (mDbManager == null) {
			mDbManager = new DBManager(this);
		}
		return mDbManager;
	}

	public void initImageLoader(Context context) {
	    // Loads at two below normal thread priority, keeps one size per URI in memory, names disk
	    // files by MD5 and serves the newest requests first (LIFO).
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	            .threadPriority(Thread.NORM_PRIORITY - 2)
	            .denyCacheImageMultipleSizesInMemory()
	            .discCacheFileNameGenerator(new Md5FileNameGenerator())
	            .tasksProcessingOrder(QueueProcessingType.LIFO)
	            .writeDebugLogs()
	            .build();
	    ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Clears the URI from the memory and disk caches of the given loader, then deletes any file
	 * the singleton's disk cache still maps to it.
	 */
	public void removeCache(ImageLoader imageLoader, String imageUri) {
		DLog.d(DEBUG_TAG, "imageUri : "+imageUri);
	    MemoryCacheUtil.removeFromCache(imageUri, imageLoader.getMemoryCache());
	    DiscCacheUtil.removeFromCache(imageUri, imageLoader.getDiscCache());
	    File imageFile = ImageLoader.getInstance().getDiscCache().get(imageUri);
	    if(imageFile.exists()) imageFile.delete();
	}
	
	

	public void addAd(HashMap vo) {
		adList.add(vo);
	}

	public int getAdCnt() {
		return adList.size();
	}

	public void removeAd() {
		adList.clear();
	}

	public HashMap getAd() {
		// Shuffles the shared list in place, so the order stays changed for later calls; taking
		// index 0 picks a random ad. An empty list makes get(0) throw, so callers need getAdCnt()
		// > 0 first.
		Collections.shuffle(adList);
		HashMap adMap = adList.get(0);
		return adMap;
	}
	
	
}
