/*
 * Hosts a Google Maps MapView inside a framework control, fills it with markers read from a data
 * source, and can show the device position. setMOMLAttribute builds the view, reusing one MapView
 * per map activity from a static cache, wires zoom and location services, and then calls
 * setAttributSetting to apply zoom, map type, move index, data source and my-location attributes.
 * setDataSource reads each data node's coordinates, title and snippet into parallel arrays and
 * asks the image cache for one marker image per node. updateImage turns each loaded image into a
 * marker overlay stored under its image key. Location fixes from LocationManager move a separate
 * position overlay.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ZoomChangeListener;
import org.fenmevex.moml.core.framework.MyPositionClickListener;
import org.fenmevex.moml.core.framework.MyPositionSearchRunnable;
import org.fenmevex.moml.core.framework.MyLocationMoveRunnable;
import org.fenmevex.moml.core.framework.MarkerOverlay;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLMapActivity;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * MapView 컨트롤이 담기는 컨테이너 <br>
 */
public class MOMLUIMapView extends BaseControl implements LocationListener {
	public static final String IMG_CACHE_HIDE = "HIDE";
	public static final String IMG_CACHE_SHOW = "SHOW";

	/**
	 * Maps an image key ("mapview_" plus a node index) to the MarkerOverlay built for it, so a
	 * reloaded image replaces its marker instead of stacking a second one.
	 */
	private HashMap overlayMap = new HashMap();
	// 공용 Cache (singular MapActivity)
	private static HashMap mapViewCache = new HashMap();

	private MapView mapView;
	private ZoomButtonsController zoomButtonsController;
	private MapController mapController;
	private MyLocationOverlay myLocationOverlay;
	private LocationManager locationManager;
	private String locationProvider;
	private MyItemizedOverlay itemizedOverlay;
	private MarkerOverlay markerOverlay;

	private int markerIndex = 0;
	private String mapKey = null;
	private String mapType = null;
	private String myLocationSetting = null;
	private String myLocationImageKey = null;
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Index of the data node the map animates to once markers are loaded; parsed from the
	 * moveIndex attribute and 0 when that is absent.
	 */
	private int moveIndex = 0;
	/**
	 * Fix read once at creation; when it is non-null no location updates are requested, and a
	 * custom position marker is placed here.
	 */
	private Location lastKnownLocation = null;
	private double markerLatitude = 0.0;
	private double markerLongitude = 0.0;
	private boolean satellite = false;
	/**
	 * True when the myLocation attribute names a custom image; location fixes then re-enable the
	 * built-in overlay, and the image loaded under myLocationImageKey becomes the position marker.
	 */
	private boolean useMyLocation = false;
	/**
	 * Scaled custom position image set by updateImage and used by onLocationChanged; null until
	 * that image has loaded.
	 */
	private Drawable markerDrawable = null;
	
	/**
	 * Parallel arrays where index i holds data node i; coordinates are kept as decimal strings and
	 * an empty value is stored as "0.0".
	 */
	private String[] latitudes = null;
	private String[] longitudes = null;
	private String[] titles = null;
	private String[] snippets = null;
	private String[] imagePaths = null;

	private ZoomButtonsController.OnZoomListener zoomListener = new ZoomChangeListener(this);
	public View.OnClickListener mMyPostionListener = new MyPositionClickListener(this);

	public MOMLUIMapView(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
	}

	// accessors used by the listener and overlay helper classes
	public static boolean isSatellite(MOMLUIMapView view) {
		return view.satellite;
	}

	/** Drops the MapView kept for an activity; the activity calls it when it is destroyed. */
	public static void releaseMapView(MOMLMapActivity activity) {
		mapViewCache.remove(activity);
	}

	public static MapView getMapView(MOMLUIMapView view) {
		return view.mapView;
	}

	public static MapController getMapController(MOMLUIMapView view) {
		return view.mapController;
	}

	public static MyLocationOverlay getMyLocationOverlay(MOMLUIMapView view) {
		return view.myLocationOverlay;
	}


	/**
	 * Returns null when the window context is not a MOMLMapActivity, which makes setMOMLAttribute
	 * record an error and stop.
	 */
	public MapView createMapView() {
		MapView defaultMapView = null;

		Context windowContext = getWindowContext();
		if (windowContext instanceof MOMLMapActivity) {
			MOMLMapActivity mapActivity = (MOMLMapActivity) windowContext;

			// One MapView per activity is cached, so a cached view keeps the mapKey it was first
			// made with and a later key has no effect.
			defaultMapView = (MapView) mapViewCache.get(mapActivity);
			if (defaultMapView == null) {
				defaultMapView = new MapView(this.getWindowContext(), mapKey);
				mapViewCache.put(mapActivity, defaultMapView);
			}
		}

		return defaultMapView;
	}

	/**
	 * @see android.view.ViewGroup#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On finger lift the zoom is clamped: 20 at most in map mode, 16 at most in satellite
		// mode; a satellite view at level 18 is set back to 16.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP :
			if (satellite == false) {
				if (mapView.getZoomLevel() >= 20) {
					mapController.setZoom(20);
				}
			} else {
				if (mapView.getZoomLevel() >= 16) {
					mapController.setZoom(16);
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}


	@Override
	protected final String getDefaultAttrValue(String aAttrName) {
		return null;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void getMyLocationMove() {
		// The runnable is handed to runOnFirstFix and runs once when the overlay gets its first
		// position fix; script code reaches this as MyLocationMove.
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.runOnFirstFix(new MyLocationMoveRunnable(this));
	}


	public String makeAddress(Context context, double latitude, double longitude) {
		double lat = latitude;
		double lng = longitude;

		Geocoder gcd = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;

		String strAddr = "Can't get address";

		try {
			// Up to 5 results are requested but only the first line of the first is used; an
			// IOException leaves the default text in place.
			addresses = gcd.getFromLocation(lat, lng, 5);
			if (addresses.size() > 0) {
				strAddr = addresses.get(0).getAddressLine(0);
				// The first 4 characters of the address line are dropped; a missing or shorter
				// line gives the default text.
				if (strAddr != null && strAddr.length() >= 4) {
					strAddr = strAddr.substring(4, strAddr.length());
				} else {
					strAddr = "Can't get address";
				}
			} else {
				strAddr = "Can't get address";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strAddr;
	}


	public void myPositionSerch() {
		// Removing the overlay before adding it again keeps a single copy of it in the overlay
		// list.
		mapView.getOverlays().remove(myLocationOverlay);
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.runOnFirstFix(new MyPositionSearchRunnable(this));
		mapView.getOverlays().add(myLocationOverlay);
		mapView.invalidate();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Any exception here is swallowed, so a failed update leaves the map as far as it got.
		try {
			// Degrees become integer microdegrees for GeoPoint: 37.1234567 times 1E6 is
			// 37123456.7, cast to 37123456.
			int lat = (int) (location.getLatitude() * 1E6);
			int lng = (int) (location.getLongitude() * 1E6);
			setLatitude(location.getLatitude());
			setLongitude(location.getLongitude());
			// Without a custom position image the fix gets a fresh one-item overlay drawn with
			// markerDrawable, replacing the previous one.
			if (useMyLocation == false) {
				mapView.getOverlays().remove(itemizedOverlay);
				itemizedOverlay = new MyItemizedOverlay(this, markerDrawable, this.getWindowContext());
				itemizedOverlay.addOverlay(new OverlayItem(new GeoPoint(lat, lng), "", ""));
				mapView.getOverlays().add(itemizedOverlay);
				mapView.invalidate();
			} else {
				myLocationOverlay.enableMyLocation();
			}
		} catch (Exception e) {
			;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	
	@Override
	public void remove() {
		super.remove();

		// A control whose map could not be made has no location parts to stop.
		if (mapView != null) {
			// removeUpdates stops further onLocationChanged calls; overlays are cleared because
			// the cached MapView is reused by the next map control in the same activity.
			myLocationOverlay.disableMyLocation();
			locationManager.removeUpdates(this);
			mapView.getOverlays().clear();
			removeView(mapView);
		}
	}
	
	public void setAttributSetting(CallContext callContext) {
		this.getLayoutParams();

		mapType = getAttrScriptResult("mapType");
		myLocationSetting = getAttrScriptResult("myLocation");

		String sMoveIndex = getAttrScriptResult("moveIndex");
		String zoomLevel = getAttrScriptResult("zoomLevel");
		// An absent or empty zoomLevel gives level 8; a non-numeric value throws
		// NumberFormatException out of this method.
		if (zoomLevel == null || zoomLevel.equals("")) {
			mapController.setZoom(8);
		} else {
			mapController.setZoom(Integer.parseInt(zoomLevel));
		}
		
		// Only the exact value "satellite" turns satellite mode on; any other value leaves the
		// current mode.
		if (mapType == null || mapType.equals("")) {
		} else if (mapType.equals("satellite")) {
			satellite = true;
		}

		if (sMoveIndex == null || sMoveIndex.equals("")) {
		} else {
			moveIndex = Integer.parseInt(sMoveIndex);
		}
		mapView.setSatellite(satellite);

		// setDataSource ends by calling setMoveIndex, so moveIndex must be parsed first; it also
		// runs before the myLocation branch, which then sets useMyLocation afterwards.
		setDataSource(callContext, getAttrValue("dataSource"));

		// "default" uses the built-in my-location overlay; any other value but "none" is the image
		// path of a custom marker; an empty or absent value shows no position.
		if (myLocationSetting != null && !myLocationSetting.equals("") && myLocationSetting.equals("default")) {
			myPositionSerch();
		} else if (myLocationSetting != null && !myLocationSetting.equals("") && !myLocationSetting.equals("none")) {
			// The key "mapview_" plus the path differs from the per-node keys, and updateImage
			// compares against myLocationImageKey to route this image to the position marker.
			String path = MOMLMisc.resolvePath(this.uiElement.getRelativePath(), getAttrValue("myLocation"));
			useMyLocation = true;
			myLocationImageKey = "mapview_" + path;
			imgCache.loadImage(getMomlContext(), path, "mapview_" + path, getWidth(), getHeight(), IMG_CACHE_SHOW);
		}
	}


	public void setBuiltInZoomControls(boolean bUse) {
		mapView.setBuiltInZoomControls(bUse);
	}

	public void setDataSource(String aValue) {
		setDataSource(new CallContext(this), aValue);
	}

	@Override
	public void setDataSource(CallContext callContext, String dataSourceId) {
		// Old marker overlays are taken off the map and their keys discarded, so that updateImage
		// does not treat stale overlays as current.
		if (!overlayMap.isEmpty()) {
			mapView.getOverlays().removeAll(overlayMap.values());
		}
		overlayMap.clear();

		super.setDataSource(callContext, dataSourceId);

		// With zero nodes the arrays keep their previous contents and the map is not moved.
		int mapSize = DataSourceManager.getDataSourceNodeSize(getMomlContext().getId(), this.dataSourceId);
		XpathManager xpathManager = new XpathManager();
		if (mapSize > 0) {
			latitudes = new String[mapSize];
			longitudes = new String[mapSize];
			titles = new String[mapSize];
			snippets = new String[mapSize];
			imagePaths = new String[mapSize];
			String path;
			String tmpPath;

			for (int i = 0; i < mapSize; i++) {
				// Sets the XPath context to node i so the path attributes below are evaluated
				// against that node.
				xpathManager.xpathSaveDataSource(getMomlContext().getId(), this.dataSourceId, i);
				
				latitudes[i] = xpathManager.xpathEvaluate(getMomlContext().getId(), getAttrValue("latitudePath"));
				if (latitudes[i].equalsIgnoreCase("")) {
					latitudes[i] = "0.0";
				}
				longitudes[i] = xpathManager.xpathEvaluate(getMomlContext().getId(), getAttrValue("longitudePath"));
				if (longitudes[i].equalsIgnoreCase("")) {
					longitudes[i] = "0.0";
				}
				titles[i] = xpathManager.xpathEvaluate(getMomlContext().getId(), getAttrValue("titlePath"));
				snippets[i] = xpathManager.xpathEvaluate(getMomlContext().getId(), getAttrValue("snippetPath"));

				// Without an imagePath attribute each node loads the embedded default marker at
				// 100 by 100; with one, the path is evaluated per node and resolved against the
				// document's location. Either way the key is "mapview_" plus the node index.
				if (getAttrValue("imagePath") == null) {
					path = "embed:/org_fenmevex_moml_framework/mapview/img/marker.png";
					imgCache.loadImage(getMomlContext(), path, "mapview_" + i, 100, 100, IMG_CACHE_SHOW);
				} else {
					tmpPath = xpathManager.xpathEvaluate(getMomlContext().getId(), getAttrValue("imagePath"));
					imagePaths[i] = MOMLMisc.resolvePath(this.uiElement.getRelativePath(), tmpPath);
					useMyLocation = false;
					imgCache.loadImage(getMomlContext(), imagePaths[i], "mapview_" + i, getWidth(), getHeight(), IMG_CACHE_SHOW);
				}
			}
			// moveIndex must be below the node count, or setMoveIndex throws an array index
			// exception.
			setMoveIndex(moveIndex);
			mapView.invalidate();
		}
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * 컨트롤 생성
	 */
	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();

		// mapKey is read first because a newly made MapView is built with it.
		mapKey = getAttrValue("mapkey");
		mapView = createMapView();
		if (mapView == null) {
			getMomlContext().setError("mapview.create", "map view create error",
					"activity is not a kind of MapActivity class");

			return;
		}

		// A cached MapView may still be attached to an earlier control's layout, and addView
		// throws IllegalStateException for a view that already has a parent.
		if (mapView.getParent() != null) {
			((ViewGroup) mapView.getParent()).removeView(mapView);
		}
		addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		mapController = mapView.getController();
		mapView.setClickable(true);
		myLocationOverlay = new MyLocationOverlay(getWindowContext(), mapView);

		// 기본제공 zoom control 사용 중지
		mapView.setBuiltInZoomControls(false);

		// zoom control 추가
		zoomButtonsController = mapView.getZoomButtonsController();
		// Zoom changes from the zoom buttons are reported to ZoomChangeListener, which receives
		// this control.
		zoomButtonsController.setOnZoomListener(zoomListener);

		// 조건에 맞는 provier 검색
		Criteria criteria = new Criteria();
		// These criteria choose among enabled providers only; when none qualifies locationProvider
		// is null and no position is ever read.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setSpeedRequired(true);
		criteria.setCostAllowed(true);

		locationManager = (LocationManager) getWindowContext().getSystemService(Context.LOCATION_SERVICE);
		locationProvider = locationManager.getBestProvider(criteria, true);
		if (locationProvider != null) {
			lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
			if (lastKnownLocation == null) {
				// Updates are requested only when there is no cached fix, at most every 1000 ms or
				// every 5 m of movement.
				locationManager.requestLocationUpdates(locationProvider, 1000, 5, this);
			}
		}

		addEventListener(new CallContext(this), "onAnnTouched", getAttrValue("onAnnTouched"));

		// setting value display
		this.setAttributSetting(new CallContext(this));
	}

	public void setMoveIndex(int index) {
		// Animates to node index, e.g. "37.5" and "127.0" become GeoPoint(37500000, 127000000); an
		// index outside the arrays throws.
		double latitude = Double.parseDouble(latitudes[index].toString());
		double longitude = Double.parseDouble(longitudes[index].toString());
		mapController.animateTo(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)));
	}

	public void setSatellite(boolean value) {
		mapView.setSatellite(value);
	}

	public void setZoom(int level) {
		mapController.setZoom(level);
	}

	@Override
	public void updateImage(String aAttrName, Drawable img, String aUrl) {
		// Called with the key given to imgCache.loadImage; any marker already stored under that
		// key is removed first, and a null image only removes it.
		MarkerOverlay orgMarker = (MarkerOverlay) overlayMap.get(aAttrName);

		if (orgMarker != null) {
			mapView.getOverlays().remove(orgMarker);

			overlayMap.remove(aAttrName);
		}

		if (img == null) {
			return;
		}

		// The image must be a BitmapDrawable, or the cast throws ClassCastException; it is scaled
		// to 50 by 50 pixels.
		BitmapDrawable bitmapDraw = (BitmapDrawable) img;
		Bitmap bitmap = bitmapDraw.getBitmap();
		Bitmap tmpMap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
		BitmapDrawable resultDraw = new BitmapDrawable(getResources(), tmpMap);
		if (useMyLocation == false || !aAttrName.equals(myLocationImageKey)) {
			// The 8-character prefix "mapview_" is dropped to get the node index, so "mapview_3"
			// gives 3.
			markerIndex = Integer.parseInt(aAttrName.substring(8, aAttrName.length()).toString());
			markerOverlay = new MarkerOverlay(this, resultDraw, this.getWindowContext());
			markerLatitude = Double.parseDouble(latitudes[markerIndex].toString());
			markerLongitude = Double.parseDouble(longitudes[markerIndex].toString());
			
			markerOverlay.addOverlay(new OverlayItem(
					new GeoPoint((int) (markerLatitude * 1E6), 
							(int) (markerLongitude * 1E6)),
					titles[markerIndex], 
					snippets[markerIndex]));
			mapView.getOverlays().add(markerOverlay);
			overlayMap.put(aAttrName, markerOverlay);
			// Only the marker of the moveIndex node moves the map, so the view centres on it
			// whenever that image finishes loading.
			if (markerIndex == moveIndex) {
				mapController.animateTo(new GeoPoint((int) (markerLatitude * 1E6), (int) (markerLongitude * 1E6)));
			}
		} else {
			markerDrawable = resultDraw;
			// With no last known fix only the drawable is kept, and onLocationChanged draws it
			// once a fix arrives.
			if (lastKnownLocation == null) {
				return;
			}
			itemizedOverlay = new MyItemizedOverlay(this, markerDrawable, this.getWindowContext());
			itemizedOverlay.addOverlay(new OverlayItem(new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6), (int) (lastKnownLocation.getLongitude() * 1E6)), "", ""));
			mapView.getOverlays().add(itemizedOverlay);
			mapController.animateTo(new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6), (int) (lastKnownLocation.getLongitude() * 1E6)));
		}
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		// Built once and shared by every instance; later calls return the same object.
		if (objApiInfo == null) {
			objApiInfo = 
				ObjectApiInfo.createObjectApiInfo(
					"MAPVIEW", "1.0.0", "1.0.0", "", MOMLUIMapView.class.getSuperclass());
			
			objApiInfo.registerProperty("Longitude", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("Latitude", null, "1.0.0", "1.0.0", "");
			
			// Exposes setMoveIndex to scripts as moveIndex with one argument, and
			// getMyLocationMove as MyLocationMove with none.
			objApiInfo.registerMethod("moveIndex", "setMoveIndex", 1, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("MyLocationMove", "getMyLocationMove", 0, "1.0.0", "1.0.0", "");
		}
		
		return objApiInfo;
	}

	public static ObjectApiInfo objApiInfo = null;

	public static class MakeAddressUtil {

		/**
		 * The view argument is not kept.
		 */
		public MakeAddressUtil(MOMLUIMapView view) {
		}

		/**
		 * Gives the same result as the outer class's makeAddress, including its 4-character trim
		 * and default text.
		 */
		public String makeAddress(Context context, double latitude, double longitude) {

			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = null;

			String strAddr = "Can't get address";

			try {
				addresses = gcd.getFromLocation(latitude, longitude, 5);
				if (addresses.size() > 0) {
					strAddr = addresses.get(0).getAddressLine(0);
					// The first 4 characters are dropped; a missing or shorter line gives
					// the default text.
					if (strAddr != null && strAddr.length() >= 4) {
						strAddr = strAddr.substring(4, strAddr.length());
					} else {
						strAddr = "Can't get address";
					}
				} else {
					strAddr = "Can't get address";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return strAddr;
		}
	}

	public static class MyItemizedOverlay extends ItemizedOverlay {
		private ArrayList items = new ArrayList();


		public MyItemizedOverlay(MOMLUIMapView view, Drawable defaultMarker) {
			// boundCenter anchors the marker's centre on the point, while the other constructor's
			// boundCenterBottom anchors its bottom centre.
			super(boundCenter(defaultMarker));
		}


		public MyItemizedOverlay(MOMLUIMapView view, Drawable defaultMarker, Context context) {
			super(boundCenterBottom(defaultMarker));

			MOMLUIMapView.getMapView(view).getController();
		}


		public void addOverlay(OverlayItem overlay) {
			// populate is called after each addition so the overlay rereads size and createItem; a
			// NullPointerException from it is ignored.
			items.add(overlay);
			try {
				populate();
			} catch (NullPointerException npe) {
			}
		}

		/**
		 * An index outside the list gives null instead of throwing.
		 */
		protected OverlayItem createItem(int i) {
			OverlayItem overlayItem = null;
			try {
				overlayItem = (OverlayItem) items.get(i);
			} catch (IndexOutOfBoundsException e) {
			}
			return overlayItem;
		}


		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Passing false for shadow means the marker shadow is never drawn.
			super.draw(canvas, mapView, false);

		}


		/**
		 * Item count that populate uses to decide how many times to call createItem.
		 */
		public int size() {
			return items.size();
		}

	}
}
