/*
 * Wraps Android location services as the scriptable device.gps object. start asks for the
 * fine-location permission and lazily builds the LocationManager. When both the optional
 * location-client component and the Google Play Services classes can be loaded, it also creates a
 * client by reflection. requestUpdates then subscribes either that client or the LocationManager
 * to the shared locationListener, and it re-posts a GpsStartRetry on the main UI handler on every
 * call. The latest fix lives in lastLocation, which the static accessors at the bottom let other
 * classes read and replace; the getters return 0 when there is no fix or location is off, and
 * reverse-geocoding results are cached for the most recent coordinate pair.
 */
package org.fenmevex.moml.framework.pub.object.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.GpsLocationListener;
import org.fenmevex.moml.core.framework.GpsPollTask;
import org.fenmevex.moml.core.framework.GpsStartRetry;
import org.fenmevex.moml.core.framework.Log2;
import org.fenmevex.moml.core.framework.LocationClientHolder;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLGpsDevice extends DeviceBase {
	public static final String CLASS_NAME = MOMLGpsDevice.class.getName();
	/**
	 * Built lazily by getObjectApiInfo and shared by every instance.
	 */
	public static ObjectApiInfo objApiInfo = null;

	// variables
	private LocationManager locationManager = null;
	/**
	 * Latest fix; refreshLastKnownLocation fills it only while it is still null, so once set it
	 * changes only through setLastLocation.
	 */
	private Location lastLocation = null;
	/**
	 * Chosen by getBestProvider in requestUpdates; while it stays null, refreshLastKnownLocation
	 * does not query the manager.
	 */
	private String provider = null;
	/**
	 * Set once a provider is found so later calls to requestUpdates skip setup; cleared by
	 * removeGPS.
	 */
	private boolean started = false;
	private List cachedAddresses;
	/**
	 * Coordinates of the last geocoder query, the key under which cachedAddresses is reused.
	 */
	private double lastLatitude, lastLongitude;
	/**
	 * Set only on the LocationManager path, not when the reflective client is used.
	 */
	private boolean updatesRequested;
	/**
	 * Non-null only when the client object and both of its start and stop methods were obtained;
	 * its presence picks the update path in requestUpdates and removeGPS.
	 */
	private LocationClientHolder locationClient;
	/**
	 * Static, so one value is shared by all instances.
	 */
	private static boolean momlLocationClientEnabled = true;

	/**
	 * Created in the constructor with this device and handed to both the reflective client and the
	 * LocationManager, so updates reach the same listener on either path.
	 */
	public LocationListener locationListener = null;
	
	public static boolean isMomlLocationClientEnabled() {
		return momlLocationClientEnabled;
	}

	public static void setMomlLocationClientEnabled(boolean momlLocationClientEnabled) {
		// the given value is ignored; the location client stays enabled
		MOMLGpsDevice.momlLocationClientEnabled = true;
	}
	
	public MOMLGpsDevice(MOMLContext momlContext) {
		super(momlContext);
		locationListener = new GpsLocationListener(this);
	}
	
	/**
	 * The body runs only while locationManager is null and assigns it first, so the class probes
	 * and client construction happen once per instance even when they fail; a missing class shows
	 * up as a thrown exception, which leaves the flag false.
	 */
	private void initLocationClient() {
		if(locationManager == null) {
			locationManager = (LocationManager) getMomlContext().getMomlView().getContext().getSystemService(Context.LOCATION_SERVICE);
			boolean enabled = false;
			try {
				Class<?> locationUtilsClass = Class.forName("org.fenmevex.moml.component.locationclient.LocationUtils");
				if(locationUtilsClass != null) enabled = true;
				else enabled = false;
			} catch (Exception e) {
				enabled = false;
			}
			boolean available = false;
			if(enabled) {
				try {
					Class<?> locationRequestClass = Class.forName("com.google.android.gms.location.LocationRequest");
					if(locationRequestClass != null) available = true;
					else available = false;
				} catch (Exception e) {
					available = false;
				}

				// The optional component is present but Play Services is not, so the error is
				// reported and locationClient stays null, which sends requestUpdates down the
				// LocationManager path.
				if(available == false) {
					getMomlContext().setError("gps.library", "library load error", "Google Play Service library is not found.");
				}
			}
			if(enabled && available) {
				try {
					// The client is built through its (Context, LocationListener) constructor with
					// the view's Context and the shared listener; any reflection failure is
					// printed and leaves locationClient null.
					Class<?> c = Class.forName("org.fenmevex.moml.component.locationclient.MOMLLocationClient");
					Constructor<?> constructor = c.getConstructor(new Class[] { Context.class, LocationListener.class });
					Object locationClientObj = constructor.newInstance(new Object[] { getMomlContext().getMomlView().getContext(), locationListener });

					Method startUpdatesMethod = c.getMethod("startPeriodicUpdates");
					Method stopUpdatesMethod = c.getMethod("stopPeriodicUpdates");
					if(c != null && locationClientObj != null && startUpdatesMethod != null && stopUpdatesMethod != null) {
						locationClient = new LocationClientHolder();
						locationClient.client = locationClientObj;
						locationClient.startMethod = startUpdatesMethod;
						locationClient.stopMethod = stopUpdatesMethod;
					}

					Log2.info("MOML", "MOMLLocationClient gps initialized.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Precondition: locationManager is already set, which start ensures by calling
	 * initLocationClient first. Each call ends by posting a GpsStartRetry, even after updates have
	 * started.
	 */
	private void requestUpdates() {
		int startUpdateDelay = 0;
		if(started == false) {
			// With enabledOnly true only an enabled provider is returned; null means none is
			// usable and leads to the error branch below.
			provider = locationManager.getBestProvider(new Criteria(), true);
			if(provider != null) {
				started = true;
				if(locationClient != null) {
					locationClient.startUpdates();
				}
				else {
					if(provider.equals(LocationManager.GPS_PROVIDER) == false) Log2.warn("MOML", "gps GPS_PROVIDER is not available. using " + provider);
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) Log2.warn("MOML", "gps GPS_PROVIDER is disabled");
					if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) Log2.warn("MOML", "gps NETWORK_PROVIDER is disabled");
					if(locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) == false) Log2.warn("MOML", "gps PASSIVE_PROVIDER is disabled");
					
					// Asks for updates no more often than every 3000 ms and only after 10 m of
					// movement.
					locationManager.requestLocationUpdates(provider, 3000, 10, locationListener);
					
					updatesRequested = true;
	
					// start polling when the chosen provider is not the network provider and is enabled
					if(provider.equals(LocationManager.NETWORK_PROVIDER) == false) {
						boolean providerEnabled = locationManager.isProviderEnabled(provider);
						if(providerEnabled) {
							startUpdateDelay += 3000;
							getMomlContext().mainUIHandler.postDelayed(new GpsPollTask(this), 3000);
						}
					}
				}
			}
			else {
				// No enabled provider: a GPS setting that is switched off is reported as
				// gps.userPermission, and a SecurityException from the check is reported as
				// gps.permission.
				try {
					boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if(gpsEnabled == false) {
						getMomlContext().setError("gps.userPermission", "user permission error", "check gps setting.");
					}
				} catch (SecurityException ex) {
					// If fine location is not granted the error names that permission; otherwise
					// it points to the manifest.
					if(getMomlContext().getMomlView().getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						getMomlContext().setError("gps.permission", "permission error", "\"android.permission.ACCESS_FINE_LOCATION\"");
					}
					else {
						getMomlContext().setError("gps.permission", "permission error", "check permissions in AndroidManifest.xml");
					}
				}
			}
		}
		
		// schedule the next check
		startUpdateDelay += 3000;
		getMomlContext().mainUIHandler.postDelayed(new GpsStartRetry(this), startUpdateDelay);
	}
	
	/**
	 * Fills lastLocation only when it is empty, so a fix already set through setLastLocation is
	 * kept.
	 */
	private void refreshLastKnownLocation() {
		if(lastLocation == null && locationManager != null && provider != null) {
			lastLocation = locationManager.getLastKnownLocation(provider);
		}
	}

	///////////////////
	// exposed APIs //
	//////////////////
	/**
	 * gps 기능이 동작 중인지 알려주는 API 
	 */
	public boolean enabled() {
		// Creates the manager on first use; the result is true if either the GPS or the network
		// provider is enabled, and false on SecurityException.
		if(locationManager == null) {
			initLocationClient();
		}

		try {
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException ex) {
			return false;
		}
	}
	/**
	 * gps 자산을 초기화 하는 API 
	 */
	public void start() {
		// Nothing happens unless requestPermission returns true for fine location.
		if(getMomlContext().requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, "device.gps.permission")) {
			if(locationManager == null) {
				initLocationClient();
			}
			requestUpdates();
		}
	}
	/**
	 * 위도 값을 return 하는 API
	 */
	public float latitude() {
		refreshLastKnownLocation();
		// Returns 0 when there is no fix or neither GPS nor network is enabled; the double is
		// narrowed to float, which keeps about 7 significant digits.
		return lastLocation != null && enabled() ? (float)lastLocation.getLatitude() : 0;
	}
	/**
	 * 경도 값을 return 하는 API
	 */
	public float longitude() {
		refreshLastKnownLocation();
		return lastLocation != null && enabled() ? (float)lastLocation.getLongitude() : 0;
	}
	/**
	 * 속도 값을 return 하는 API
	 */
	public float updateSpeed() {
		// Unlike latitude and longitude, this does not consult the last known location, so it
		// stays 0 until lastLocation is set.
		return lastLocation != null && enabled() && (lastLocation != null) ? lastLocation.getSpeed() : 0;
	}
	/**
	 * 정확도 값을 return 하는 API
	 */
	public float accuracy() {
		// Also skips refreshLastKnownLocation, so it returns 0 until a fix is stored.
		return lastLocation != null && enabled() ? lastLocation.getAccuracy() : 0;
	}
	/**
	 * gps 기능을 종료시키는 API 
	 */
	public void removeGPS() {
		// Acts only once a manager exists. The flags are cleared before stopping so the next
		// requestUpdates goes through setup again; provider and lastLocation are kept, and any
		// exception from stopping is ignored.
		if(locationManager != null) {
			try {
				started = false;
				updatesRequested = false;
				if(locationClient != null) locationClient.stopUpdates();
				else locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
			}
		}
		
	}


	/**
	 * Permission state comes first: restricted, denied and unasked map to restricted, userDenied
	 * and notDetermined. Otherwise the two provider flags give enabled, gpsOnly, networkOnly or
	 * disabled.
	 */
	public String status() {
		String perm = getMomlContext().getPermissionStatus("android.permission.ACCESS_FINE_LOCATION");
		if(perm.equals("restricted")) {
			return "restricted";
		}
		else if(perm.equals("denied")) {
			return "userDenied";
		}
		else if(perm.equals("unasked")) {
			return "notDetermined";
		}

		if(locationManager == null) {
			initLocationClient();
		}
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if(gpsEnabled == true && netEnabled == true) {
			return "enabled";
		}
		else if(gpsEnabled == true) {
			return "gpsOnly";
		}
		else if(netEnabled == true) {
			return "networkOnly";
		}
		else {
			return "disabled";
		}
	}

	/**
	 * index picks the field: 0 joins every address line, 1 to 7 run from country down to
	 * subThoroughfare, and any other value gives No address found. A null field yields an empty
	 * string, and an empty result or a geocoder error gives No address found.
	 */
	public String address(double latitude, double longitude, int index) {
		String str = null;

		try {
			List addresses = null;
			// When both axes are within 0.00001 degrees, the cached list is reused: after 37.5,
			// 127.0, a call with 37.500004, 127.0 skips the geocoder.
			if(Math.abs(latitude - lastLatitude) < 0.00001 && Math.abs(longitude - lastLongitude) < 0.00001) {// same location
				addresses = cachedAddresses;
			}
			else {
				final Geocoder gc = new Geocoder(getMomlContext().getMomlView().getContext(), Locale.getDefault());
				// Asks for up to 5 matches, but only the first is used.
				addresses = gc.getFromLocation(latitude, longitude, 5);
				lastLatitude = latitude;
				lastLongitude = longitude;
				cachedAddresses = addresses;
			}
			if(addresses != null && !addresses.isEmpty()) {
				Address address = (Address)addresses.get(0);
				if(index == 0) {
					StringBuffer strBuf = new StringBuffer();
					int i = 0;
					// Reads lines from 0 until getAddressLine returns null; each line gets a
					// trailing space, so lines A and B give "A B ".
					while (true) {
						String line = address.getAddressLine(i++);
						if (line == null) break;
						strBuf.append(line+" ");
					}
					str = strBuf.toString();
				}
				else if(index == 1) str = address.getCountryName();
				else if(index == 2) str = address.getAdminArea();
				else if(index == 3) str = address.getSubAdminArea();
				else if(index == 4) str = address.getLocality();
				else if(index == 5) str = address.getSubLocality();
				else if(index == 6) str = address.getThoroughfare();
				else if(index == 7) str = address.getSubThoroughfare();
				else str = "No address found";
			}
			else str = "No address found";
		} catch(Exception e) {
			str = "No address found";
		}
		return str != null ? str : "";
	}
	public String address(double latitude, double longitude) {
		return address(latitude, longitude, 0);
	}
	public String country(double latitude, double longitude) {
		return address(latitude, longitude, 1);
	}
	public String adminArea(double latitude, double longitude) {
		return address(latitude, longitude, 2);
	}
	public String subAdminArea(double latitude, double longitude) {
		return address(latitude, longitude, 3);
	}
	public String locality(double latitude, double longitude) {
		return address(latitude, longitude, 4);
	}
	public String subLocality(double latitude, double longitude) {
		return address(latitude, longitude, 5);
	}
	public String thoroughfare(double latitude, double longitude) {
		return address(latitude, longitude, 6);
	}
	public String subThoroughfare(double latitude, double longitude) {
		return address(latitude, longitude, 7);
	}
	
	@Override
	public void onDestroyObject() {
		removeGPS();
	}
	/**
	 * Fills the static registry on the first call only. readyGPS and stop are registered with
	 * start and removeGPS as their second argument, which are the methods that exist here. The
	 * numeric argument matches the parameter count, 2 for the two-coordinate lookups.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if(objApiInfo  == null) {
			 objApiInfo = ObjectApiInfo.createObjectApiInfo("device.gps", "1.1.8", "1.1.0", "", MOMLGpsDevice.class.getSuperclass());
			 objApiInfo.registerMethod("status", null, 0, "1.1.8", "1.1.8", "");
			 objApiInfo.registerMethod("enabled", null, 0, "1.1.5.dev", "1.1.5", "");
 			 objApiInfo.registerMethod("readyGPS", "start", 0, "1.1.0", "1.1.0", "");
  			 objApiInfo.registerMethod("start", null, 0, "1.1.5", "1.1.5", "");
			 objApiInfo.registerMethod("updateSpeed", null, 0, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("longitude", null, 0, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("latitude", null, 0, "1.1.0.dev", "1.1.0", "");
 			 objApiInfo.registerMethod("removeGPS", null, 0, "1.1.0", "1.1.0", "");
  			 objApiInfo.registerMethod("stop", "removeGPS", 0, "1.1.5", "1.1.5", "");
   			 objApiInfo.registerMethod("address", null, 2, "1.1.0.dev", "1.1.0", "");
   			 objApiInfo.registerMethod("country", null, 2, "1.1.0.dev", "1.1.0", "");
   			 objApiInfo.registerMethod("locality", null, 2, "1.1.0.dev", "1.1.0", "");
   			 objApiInfo.registerMethod("subLocality", null, 2, "1.1.0.dev", "1.1.0", "");
   			 objApiInfo.registerMethod("thoroughfare", null, 2, "1.1.0.dev", "1.1.0", "");
   			 objApiInfo.registerMethod("subThoroughfare", null, 2, "1.1.0.dev", "1.1.0", "");
   			 objApiInfo.registerMethod("adminArea", null, 2, "1.1.0.dev", "1.1.0", "");
			 objApiInfo.registerMethod("accuracy", null, 0, "1.1.0.dev", "1.1.0", "");
		}
		return objApiInfo;
	}
	
	@Override
	public String getDefaultName() {
		return "device.gps";
	}
	
	public static String getDefaultProvider() {
		return null;
	}

	/**
	 * These static accessors let code outside the class read and change the private location
	 * state.
	 */
	public static Location getLastLocation(MOMLGpsDevice gps) {
		return gps.lastLocation;
	}

	public static boolean isStarted(MOMLGpsDevice gps) {
		return gps.started;
	}

	public static boolean isUpdatesRequested(MOMLGpsDevice gps) {
		return gps.updatesRequested;
	}

	public static LocationManager getLocationManager(MOMLGpsDevice gps) {
		return gps.locationManager;
	}

	public static String getProvider(MOMLGpsDevice gps) {
		return gps.provider;
	}

	public static void setLastLocation(MOMLGpsDevice gps, Location location) {
		gps.lastLocation = location;
	}

	public static void setProvider(MOMLGpsDevice gps, String providerName) {
		gps.provider = providerName;
	}

	public static void clearUpdatesRequested(MOMLGpsDevice gps) {
		gps.updatesRequested = false;
	}
}
