/*
 * Holds the SDK's shared constants: asset paths for the overlay buttons, codes for ad type,
 * inventory and request, loading result codes, run and display modes, network timeouts and a few
 * mutable static settings. None of it has behavior except CACHE_ROOT_DIR, which is built from the
 * external storage directory when the class is first initialized.
 */
package com.rentanix.adlib.platform;

import android.os.Environment;

public final class SdkConstants {
	
	/**
	 * Dravibex error codes in the 500s, kept apart from the result codes in the 100-900 range
	 * below.
	 */
	public final static int DRAVIBEX_NO_ENGINE = 500;
    public final static int DRAVIBEX_NO_PAK = 501;
    public final static int DRAVIBEX_UNSUPPORTED_3D = 502;

	public static final int AD_3D_TYPE = 4;
	public static final int AD_ALL_TYPE = 3;
	public static final int AD_VIDEO_TYPE = 2;
	public static final int AD_IMAGE_TYPE = 1;

	public static final String DRAVIBEX_IMG_VIBRATE_PATH = "adlib/dravibex_vib_mode.png";
	public static final String DRAVIBEX_IMG_REPLAY_PATH = "adlib/dravibex_btn_replay.png";
	public static final String DRAVIBEX_IMG_CLOSE_PATH = "adlib/dravibex_btn_close.png";
	public static final String DRAVIBEX_IMG_SOUND_ON_PATH = "adlib/dravibex_sound_on.png";
	public static final String DRAVIBEX_IMG_SOUND_OFF_PATH = "adlib/dravibex_sound_off.png";
	
	public static final String DRAVIBEX_VIB_MODE_IMG = "assets://adlib/dravibex_vib_mode.png";
	public static final String DRAVIBEX_BTN_REPLAY_IMG = "assets://adlib/dravibex_btn_replay.png";
	public static final String DRAVIBEX_BTN_CLOSE_IMG = "assets://adlib/dravibex_btn_close.png";
	public static final String DRAVIBEX_SOUND_ON_IMG = "assets://adlib/dravibex_sound_on.png";
	public static final String DRAVIBEX_SOUND_OFF_IMG = "assets://adlib/dravibex_sound_off.png";

	public static final String BANNER_BG_IMG = "assets://adlib/adlib_banner_bg.png";
	public static final String INTERS_BTN_CLOSE_IMG = "assets://adlib/adlib_btn_close.png";
	public static final String NATIVE_BTN_PLAY_IMG = "assets://adlib/native_btn_play.png";
	public static final String NATIVE_SOUND_ON_IMG = "assets://adlib/native_sound_on.png";
	public static final String NATIVE_SOUND_OFF_IMG = "assets://adlib/native_sound_off.png";

	public static final String ADLIB_SDK_VERSION = "4.254";

	/**
	 * Each loading failure code is the negative of its matching success code, e.g.
	 * PAK_LOADING_FAILED -3 against PAK_LOADING_SUCCESS 3; IMAGE_LOADING_CANCELLED (-11) has no
	 * positive counterpart.
	 */
	public static final int DIALOG_LOADING_FAILED = -4;
	public static final int PAK_LOADING_FAILED = -3;
	public static final int VIDEO_LOADING_FAILED = -2;
	public static final int IMAGE_LOADING_FAILED = -1;
	public static final int IMAGE_LOADING_CANCELLED = -11;

	public static final int DIALOG_LOADING_SUCCESS = 4;
	public static final int PAK_LOADING_SUCCESS = 3;
	public static final int VIDEO_LOADING_SUCCESS = 2;
	public static final int IMAGE_LOADING_SUCCESS = 1;

	/**
	 * AdlibAdIconFrame.onTrigger uses AD_SDK_ERROR as the code for all of its numbered event
	 * strings "1" to "11", not only for errors.
	 */
	public static final int AD_SDK_ERROR = 100;
	public static final int AD_SDK_LOADING = 0;

	/**
	 * In AdlibAdIconFrame.onTrigger, NO_AD carries either "close" or a rule index to act on, and
	 * NETWORK_ERROR with "0" closes the icon.
	 */
	public static final int NO_AD = 200;
	public static final int NETWORK_ERROR = 300;
	public static final int DATA_ERROR = 400;
	public static final int INTERNAL_ERROR = 900;

	/**
	 * The inventory numbers and the dravibex placement numbers share one range, 1 to 9, so each
	 * value is distinct.
	 */
	public static final int NATIVE_INVENTORY = 4;
	public static final int BANNER_INVENTORY = 1;
	public static final int INTERSTITIAL_INVENTORY = 2;
	public static final int POP_INVENTORY = 3;
	public static final int DRAVIBEX_BANNER = 5;
	public static final int DRAVIBEX_INTERSTITIAL = 6;
	public static final int DRAVIBEX_INTRO = 7;
	public static final int DRAVIBEX_HOME_SECTION = 8;
	public static final int DRAVIBEX_VIRTUAL = 9;

	public static final int TEST_MODE = 2;
	public static final int DEMO_MODE = 1;
	public static final int LIVE_MODE = 0;

	public static final int FULL_MODE = 0;
	public static final int FULL_PADDING_MODE = 1;
	public static final int NORMAL_MODE = 2;
	public static final int NORMAL_DIALOG_MODE = 3;
	public static final int NORMAL_VIEWGROUP_MODE = 4;

	public static final int NATIVE_AD_TYPE = 2;
	public static final int EXCHANGE_AD_TYPE = 1;
	public static final int DRAVIBEX_AD_TYPE = 3;

	public static final int MAX_VIDEO_PLAY_CNT = 4;
	public static final String TAG_NAME = "ADLIB_SDK";

	/**
	 * Request codes put the ad type in the tens digit (native 1, exchange 2, dravibex 3) and banner
	 * (0) or interstitial (1) in the units digit.
	 */
	public static final int REQ_BANNER_NATIVE_AD = 10;
	public static final int REQ_INTERSTITIAL_NATIVE_AD = 11;
	public static final int REQ_BANNER_EXCHANGE_AD = 20;
	public static final int REQ_INTERSTITIAL_EXCHANGE_AD = 21;
	public static final int REQ_BANNER_DRAVIBEX_AD = 30;
	public static final int REQ_INTERSTITIAL_DRAVIBEX_AD = 31;

	public static final int DRAVIBEX_ICON = 100;

	/**
	 * Not final, so a caller can switch each ad source to DEMO_MODE or TEST_MODE at run time; all
	 * three start in LIVE_MODE (0).
	 */
	public static int SDK_NATIVE_AD_MODE = LIVE_MODE;
	public static int SDK_EXCHANGE_AD_MODE = LIVE_MODE;
	public static int SDK_DRAVIBEX_AD_MODE = LIVE_MODE;

	/**
	 * Both HTTP timeouts and the resource connection timeout are 1000, while resource reads get
	 * thirty times that.
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 1000;
	public static final int HTTP_READ_TIMEOUT = 1000;
	public static final int RESOURCE_CONNECTION_TIMEOUT = 1000;
	public static final int RESOURCE_READ_TIMEOUT = 30*1000;

	/**
	 * Evaluated once at class initialization by appending a fixed subpath to the external storage
	 * directory's absolute path, so later storage changes are not picked up.
	 */
	public static final String CACHE_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.adlibr";
	/**
	 * Public, non-final and an array, so any caller can replace the reference or change any of its
	 * four elements.
	 */
	public static int[] NETWORK_INTERVAL = {20, 40, 90, 150};

    public static String CONFIG_URL = "http://gwk.adserver.example/ad/config/init";

}
