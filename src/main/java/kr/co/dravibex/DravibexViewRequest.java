/*
 * Sends one ad request through an engine object and reports the outcome to a DravibexAdListener.
 * The constructor sets the engine mode and installs a callback object that turns error codes and
 * JSON responses into notifyFailure or onReceiveAd calls. load takes the zone id from the loader,
 * then calls requestByType at once or, when the platform is not ready, one second later. The
 * requesting flag blocks overlapping loads until a failure or an accepted response clears it.
 */
package kr.co.dravibex;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.dravibex.c;
import com.rentanix.adlib.platform.b;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public class DravibexViewRequest extends CookieManager2 {
	private Context context;
	private c engine;
	boolean requesting = false;
	DravibexLoader loader = null;
	DravibexAdListener listener = null;
	private FrameLayout container = null;
	private String zoneId;
	private AdlibConfig.DravibexType type;
	
	public DravibexViewRequest(final Context context, final DravibexLoader loader, final FrameLayout container) {
		this(context, loader);
		this.container = container;
	}
	
	public DravibexViewRequest(final Context context, final DravibexLoader loader) {
		this.context = context;
		this.loader = loader;
		
		engine = new c(this.context);
		// engine.c_2 is forced to 1 when the loader's core has e_2 set, otherwise it takes the
		// platform's dravibex mode.
		if(this.loader != null && this.loader.adlibCore.e_2) {
			engine.c_2 = 1;
		}else {
			engine.c_2 = b.SDK_DRAVIBEX_AD_MODE;	
		}
		
		engine.b_3 = new com.rentanix.adlib.dravibex.b() {
			
			@Override
			public void a(int errorCode) {
				LogUtil.getInstance().a(getClass(), "DI-onError:" + errorCode);
				notifyFailure(errorCode);
			}
			
			@Override
			public void a(JSONObject response) {
				// A missing pak_path key makes getString throw, so the catch reports 400; a
				// non-positive installed version or a null installed path reports 500 instead.
				boolean result = true;
				try {
					LogUtil.getInstance().a(getClass(), "GI-onAdsLoaded:" + response.toString());
					
					int _installedVersion = com.rentanix.adlib.platform.c.a().i.u();
					String _installedEngine = com.rentanix.adlib.platform.c.a().i.t();
					
					LogUtil.getInstance().b(getClass(), "i ver >>> "+_installedVersion);
					LogUtil.getInstance().b(getClass(), "i path >>> "+_installedEngine);
					LogUtil.getInstance().b(getClass(), "i pakpath >>> "+response.getString("pak_path"));
					
					if(_installedVersion <= 0 || _installedEngine == null || response.getString("pak_path") == null)
						result = false;
					
				} catch (Exception e) {
					result = false;
					LogUtil.getInstance().a(getClass(), e);
					// The catch reports 400 and returns, so a parse failure yields one callback.
					notifyFailure(400);
					return;
				}
				
				if(result == false) {
					notifyFailure(500);
				}else {
					requesting = false;
					try {
						// With no loader, adcode stays empty and falls through to code 100; a null
						// adcode throws on equals and is caught below as code 0.
						String adcode = "";
						if(DravibexViewRequest.this.loader != null) {
							adcode = DravibexViewRequest.this.loader.parseAdResponse(response);
							DravibexViewRequest.this.loader.setRequest(DravibexViewRequest.this);
						}
						
						// Ad code mapping: "0" calls onReceiveAd, "1" gives 501 DRAVIBEX_NO_PAK,
						// "2" gives 0 AD_SDK_LOADING, "3" gives 500 DRAVIBEX_NO_ENGINE, "4" gives
						// 502 DRAVIBEX_UNSUPPORTED_3D, and anything else gives 100 INTERNAL_ERROR.
						if ((adcode).equals("0"))
						{
							if (listener != null)
							{
								listener.onReceiveAd();
							}
						}
						else {

							if(adcode.equals("1")) {
								notifyFailure(501);
							}else if(adcode.equals("2")) {
								notifyFailure(0);
							}else if(adcode.equals("3")) {
								notifyFailure(500);
							}else if(adcode.equals("4")) {
								notifyFailure(502);
							}else
								notifyFailure(100);
						}
					} catch (Exception e) {
						LogUtil.getInstance().a(DravibexViewRequest.this.getClass(), e);
						notifyFailure(0);
					}
				}
			}
		};
	}

	/**
	 * While requesting is true the whole call is ignored, and the listener passed in is not
	 * stored.
	 */
	public void load(AdlibConfig.DravibexType type, final DravibexAdListener listener) {

		if (!requesting)
		{
			requesting = true;
			
			this.type = type;
			this.listener = listener;
			
			// Without a loader, zoneId keeps any earlier value; if it is null, the request fails
			// at once with code 0, AD_SDK_LOADING.
			if(loader != null)
				zoneId = loader.adId;

			
			if (zoneId == null)
			{
				notifyFailure(0);
				return;
			}
			
			engine.a_4 = zoneId;
			engine.d_3 = false;
			LogUtil.getInstance().b(getClass(), "------------query (3D POP) -----------");

			// wait a second for the platform to get ready before requesting
			if(com.rentanix.adlib.platform.c.a().e == false) {
				// new Handler() binds to the calling thread's Looper, so load must run on a Looper
				// thread, and the delayed requestByType runs there after 1000 ms.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						requestByType();
					} 
				}, 1000);
				
			}else {
				requestByType();
			}
			
			
		}
	}
	
	/**
	 * Type to engine code: ICON_LEFT and ICON_RIGHT give 100, BANNER 5, INTERSTITIAL 6, INTRO 7,
	 * HOME_SECTION 8, VIRTUAL 9; any other type, including null, calls nothing and sends no
	 * callback.
	 */
	public void requestByType() {
		try {
			if(this.type == AdlibConfig.DravibexType.ICON_LEFT || this.type == AdlibConfig.DravibexType.ICON_RIGHT) {
				engine.a(100);
			}else if(this.type == AdlibConfig.DravibexType.BANNER){
				engine.a(5);
			}else if(this.type == AdlibConfig.DravibexType.INTERSTITIAL){
				engine.a(6);
			}else if(this.type == AdlibConfig.DravibexType.INTRO){
				engine.a(7);
			}else if(this.type == AdlibConfig.DravibexType.HOME_SECTION){
				engine.a(8);
			}else if(this.type == AdlibConfig.DravibexType.VIRTUAL){
				engine.a(9);
			}
			
		} catch (Exception e) {
			LogUtil.getInstance().a(getClass(), e);
			notifyFailure(100);
		}
		
	}
	
	/**
	 * Clears requesting first so a listener may load again from its failure callback, then maps
	 * the code to an AdError; a code not in the switch, or a null listener, sends nothing.
	 */
	public void notifyFailure(int error) {

		requesting = false;
		if (listener != null)
		{
			switch (error)
			{
				case 200:
					listener.onFailedToReceiveAd(AdError.NO_AD);
					break;
				case 400:
					listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
					break;
				case 100:
					listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
					break;
				case 300:
					listener.onFailedToReceiveAd(AdError.NETWORK_ERROR);
					break;
				case 0:
					listener.onFailedToReceiveAd(AdError.AD_SDK_LOADING);
					break;
				case 501:
					listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK);
					break;
				case 502:
					listener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D);
					break;
				case 500:
					listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE);
					break;
				case 900:
					listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
					break;
				default:
					break;
			}
		}

	}
}
