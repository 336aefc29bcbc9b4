/*
 * Wraps a Google Maps SupportMapFragment as a framework control. The constructor checks for the
 * Maps library, an API key in the manifest meta-data, a FragmentActivity host and Google Play
 * services; if any check fails it records an error and leaves mapFragment null. Marker options
 * wait in markerOptions under a string key until the image cache calls updateImage with the icon,
 * and the markers then placed on the map are kept in markers under the same key. onActive sets the
 * map type, reloads markers, attaches the info window and camera listeners and applies the zoom.
 * Centre and zoom are cached in fields, so the getters and later camera moves still have values
 * before the map exists.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ImageUpdateCallback;
import org.fenmevex.moml.core.framework.MapSupportFragment;
import org.fenmevex.moml.core.framework.CameraChangeAdapter;
import org.fenmevex.moml.core.framework.InfoWindowClickAdapter;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIMapView2 extends BaseControl implements ImageUpdateCallback {
	// static
	public static ObjectApiInfo objApiInfo = null;

	/**
	 * Stays null whenever a constructor check fails, so most methods test it before touching the
	 * map.
	 */
	private SupportMapFragment mapFragment;

	// variable
	private double centerLatitude, centerLongitude;
	/**
	 * Centre and radius in metres for the distance filter in updateMarkerVisibility; while the
	 * distance is zero or less that filter changes nothing.
	 */
	private double markVisibleLatitude, markVisibleLongitude, markVisibleDistance;
	private int zoomLevel;
	/**
	 * Maps a key to the Marker on the map: "mapview_" plus the row index for data source rows,
	 * "mapview_user" plus a counter for addMarker.
	 */
	private HashMap markers;
	/**
	 * Options waiting for their icon, under the same keys as markers; in bounds mode the data
	 * source options stay here so visibility can be recomputed on each camera change.
	 */
	private HashMap markerOptions;
	/**
	 * Incremented on every addMarker call, even when the coordinates are empty, so each call gets
	 * a new key.
	 */
	private int markerCounter;
	/**
	 * Set by addDataSourceMarkers; selects bounds-based adding instead of radius-based hiding in
	 * updateMarkerVisibility.
	 */
	private boolean useBoundsFilter;

	public MOMLUIMapView2(MOMLContext momlContext, MOMLUIFrameLayout parentView, DocumentNode uiElem) {
		super(momlContext, parentView, uiElem);
		centerLatitude = 0;
		centerLongitude = 0;
		markVisibleLatitude = 0;
		markVisibleLongitude = 0;
		markVisibleDistance = 0;
		zoomLevel = 0;
		useBoundsFilter = false;
		this.markers = new HashMap();
		this.markerOptions = new HashMap();
		
		// Each failing check below passes this code to setError and returns early, which leaves
		// mapFragment null.
		String errorCode = "mapview.create";
		mapFragment = null;
		
		//check include apk library
		boolean impl = true;
		try {
			Class maps = Class.forName("com.google.android.gms.maps.SupportMapFragment");
			if(maps == null) impl = false;
		} catch(Exception e) {
			impl = false;
		}
		if(!impl) {			
			getMomlContext().setError(errorCode, "library load error", "Google Play Service library is not found.");
			return;			
		}
		
		//check get api key
		String momlKey = null;
		// When the manifest has no meta-data, metaData is null; the resulting NullPointerException
		// is caught here and treated like a missing key.
		try {
			ApplicationInfo appinfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appinfo.metaData;
			momlKey = metaData.getString("com.google.android.maps.v2.API_KEY");
		} catch(Exception e) {
			momlKey = null;
		}
		if(momlKey == null) {
			getMomlContext().setError(errorCode, "map api key error", "com.google.android.maps.v2.API_KEY not found.");
			return;
		}
		
		//check contained target activity
		Activity objInstance = MOMLContextManager.getInstance().getActivity(getMomlContext().getMomlView());
		// The support fragment manager used below exists only on a FragmentActivity.
		if(objInstance instanceof FragmentActivity) {			
		} else {
			getMomlContext().setError(errorCode, "map view create error", "activity is not a kind of FragmentActivity class");
			return;
		}
		
		FragmentActivity activity = (FragmentActivity)objInstance;
	
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(objInstance);
		if(resultCode != ConnectionResult.SUCCESS) {
			getMomlContext().setError(errorCode, "map view create error", "Google Play service is not ready.");
			return;					
		}
		
		if(objInstance != null) {
			FragmentTransaction ft;
			ft = activity.getSupportFragmentManager().beginTransaction();
			this.mapFragment = new MapSupportFragment(this);
			
			// containerId must parse as an integer or parseInt throws; without it the fixed id is
			// used. The fragment is added into the view carrying this id, so this control is its
			// container.
			String id = uiElem.getAttrValue("containerId");
			if(MOMLMisc.isNotEmpty(id)) {
				this.setId(Integer.parseInt(id));
			} else {
				this.setId(999999);
			}
			
			ft.add(this.getId(), this.mapFragment);
			// commit is asynchronous, so the map may not be attached yet when the constructor
			// returns.
			ft.commit();
			
			//initialize
			try {
				// MapsInitializer.initialize is looked up and called by reflection; any failure is
				// only printed and construction carries on.
				Class classMapsInitializer = Class.forName("com.google.android.gms.maps.MapsInitializer");
				Method initializeMethod = classMapsInitializer.getDeclaredMethod("initialize", Context.class);
				initializeMethod.invoke(null, getContext());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();

		// The latitude/longitude pair is applied first; a non-empty "center" attribute then
		// overrides it.
		String centerLatitudeString = this.parseLayoutAttrScript("latitude");
		String centerLongitudeString = this.parseLayoutAttrScript("longitude");
		if(MOMLMisc.isNotEmpty(centerLatitudeString) && MOMLMisc.isNotEmpty(centerLongitudeString)) {
			this.setCenter(centerLatitudeString, centerLongitudeString);
		}

		String centerString = this.parseLayoutAttrScript("center");
		if(MOMLMisc.isNotEmpty(centerString)) {
			this.setCenter(centerString);
		}

		String dataSourceID = this.getAttrValue("dataSource");
		CallContext callContext = new CallContext(this);
		this.setDataSource(callContext, dataSourceID);

		// Default zoom is 8; a non-numeric zoomLevel attribute throws NumberFormatException.
		this.zoomLevel = 8;
		if(this.getAttrValue("zoomLevel") != null && !this.getAttrValue("zoomLevel").equals("")) {
			this.zoomLevel = Integer.parseInt(this.getAttrValue("zoomLevel"));
		}
		
		this.addEventListener(new CallContext(this), "onAnnTouched", this.getAttrValue("onAnnTouched"));
	}
	
	@Override
	public void updateImage(java.lang.String attrName, Drawable img, String resPath) {
		if(this.markerOptions == null) {
			return;
		}
		MarkerOptions mo = (MarkerOptions)this.markerOptions.get(attrName);
		this.markerOptions.remove(attrName);
		if(img != null && img instanceof BitmapDrawable) {
			Bitmap iconImage = ((BitmapDrawable)img).getBitmap();
			if (iconImage != null && mo != null) {
				mo.icon(BitmapDescriptorFactory.fromBitmap(iconImage));
			}

			// This key carries the shared default icon, which builds options for every data source
			// row instead of adding one marker.
			if(attrName.equals("mapview_marker")) {
				this.addDataSourceMarkers(iconImage);
			} else {
				if(this.mapFragment != null && this.mapFragment.getMap() != null && mo != null) {
					Marker marker = this.mapFragment.getMap().addMarker(mo);
					markers.put(attrName, marker);
				}
			}
		}
		
	}
	/**
	 * Expects mapFragment and its map to be non-null; onActive checks only the fragment. Clearing
	 * removes addMarker markers as well as data source markers.
	 */
	private void reloadMarkers() {
		this.mapFragment.getMap().clear();
		this.markers.clear();
		this.markerOptions.clear();

		// With imagePath each row loads its own icon; otherwise one shared default icon is loaded
		// under "mapview_marker", and its updateImage callback builds all rows.
		if (this.getAttrValue("imagePath") != null && !this.getAttrValue("imagePath").equals("")) {
			this.loadMarkerImages();
		} else {
			imgCache.loadImage(this.getMomlContext(), "embed:/org_fenmevex_moml_framework/mapview/img/marker.png", "mapview_marker", this.getWidth(), this.getHeight(), "SHOW");
		}
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Moves the camera to the cached centre, which setCenter may have stored before the map
		// was ready.
		this.mapFragment.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(this.centerLatitude, this.centerLongitude)));
	}

	/**
	 * Builds pending options for every data source row that has both coordinates, using one shared
	 * icon. useBoundsFilter is switched on so that updateMarkerVisibility adds only the markers that
	 * are on screen. Rows with an empty latitude or longitude are skipped, and non-numeric values
	 * throw.
	 */
	private void addDataSourceMarkers(Bitmap iconImage) {
		this.useBoundsFilter = true;
		int resSize = DataSourceManager.getDataSourceNodeSize(this.getMomlContext().getId(), this.dataSourceId);
		XpathManager xpathManager;
		xpathManager = new XpathManager();

		for (int k = 0; k < resSize; k++) {
			// Called with row index k before that row's path lookups.
			xpathManager.xpathSaveDataSource(this.getMomlContext().getId(), this.dataSourceId, k);
			String slatitude = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("latitudePath"));
			String slongitude = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("longitudePath"));
			String stitle = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("titlePath"));
			String ssnippet = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("snippetPath"));

			if (!slatitude.equalsIgnoreCase("") && !slongitude.equalsIgnoreCase("")) {
				final LatLng latlng = new LatLng(Double.parseDouble(slatitude), Double.parseDouble(slongitude));

				final MarkerOptions mo = new MarkerOptions();
				mo.position(latlng);

				if(MOMLMisc.isNotEmpty(stitle)) {
					mo.title(stitle);
				}
				if(MOMLMisc.isNotEmpty(ssnippet)) {
					mo.snippet(ssnippet);
				}
				mo.icon(BitmapDescriptorFactory.fromBitmap(iconImage));
				mo.visible(false);

				// Row 3, for example, is stored under "mapview_3", the same key scheme as
				// loadMarkerImages.
				markerOptions.put("mapview_" + k, mo);
			}
		}

		this.updateMarkerVisibility();
	}

	/**
	 * Static entry points that reach private state; the three setters change cached fields only
	 * and do not move the camera.
	 */
	public static void refreshMarkers(MOMLUIMapView2 view) {
		view.updateMarkerVisibility();
	}

	public static void setCenterLatitudeValue(MOMLUIMapView2 view, double latitude) {
		view.centerLatitude = latitude;
	}

	public static void setZoomLevelValue(MOMLUIMapView2 view, int zoomLevel) {
		view.zoomLevel = zoomLevel;
	}

	public static void setCenterLongitudeValue(MOMLUIMapView2 view, double longitude) {
		view.centerLongitude = longitude;
	}

	private void loadMarkerImages() {
		// Each row's imagePath is evaluated and resolved against the document's relative path. The
		// option is stored before loadImage so that updateImage finds it under "mapview_" plus k.
		int resSize = DataSourceManager.getDataSourceNodeSize(this.getMomlContext().getId(), this.dataSourceId);
		XpathManager xpathManager;

		xpathManager = new XpathManager();
		for (int k = 0; k < resSize; k++) {
			xpathManager.xpathSaveDataSource(this.getMomlContext().getId(), this.dataSourceId, k);
			String slatitude = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("latitudePath"));
			String slongitude = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("longitudePath"));
			String stitle = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("titlePath"));
			String ssnippet = xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("snippetPath"));

			if (!slatitude.equalsIgnoreCase("") && !slongitude.equalsIgnoreCase("")) {
				final LatLng latlng = new LatLng(Double.parseDouble(slatitude), Double.parseDouble(slongitude));

				final MarkerOptions mo = new MarkerOptions();
				mo.position(latlng);

				if(!stitle.equals("")) {
					mo.title(stitle);
				}
				if(!ssnippet.equals("")) {
					mo.snippet(ssnippet);
				}
				{
					markerOptions.put("mapview_" + k, mo);					
					String resPath = MOMLMisc.resolvePath(this.uiElement.getRelativePath(), xpathManager.xpathEvaluate(this.getMomlContext().getId(), this.getAttrValue("imagePath")));
					imgCache.loadImage(this.getMomlContext(), resPath, "mapview_" + k, this.getWidth(), this.getHeight(), "SHOW");
				}
			}
		}
	}
	public static ObjectApiInfo getObjectApiInfo() {
		// Built on first call and cached in the static field; registers the script-visible
		// property and method names with their version strings.
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("MAPVIEW2", "1.1.6", "1.1.1", "", MOMLUIMapView2.class.getSuperclass());

			objApiInfo.registerProperty("center", null, "1.1.6", "1.1.6", "");
			objApiInfo.registerProperty("centerLatitude", null, "1.1.6", "1.1.6", "");
			objApiInfo.registerProperty("centerLongitude", null, "1.1.6", "1.1.6", "");
			objApiInfo.registerProperty("mapType", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("zoomLevel", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("myLocation", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("dataSource", null, "1.0.0", "1.0.0", "");

			objApiInfo.registerMethod("moveIndex", "setMoveIndex", 1, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("MyLocationMove", "getMyLocationMove", 0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("addMarker", "addMarker", 5, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("removeMarker", "removeMarker", 1, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("setCenter", "setCenter", 2, "1.0.0", "1.0.0", "");

			// Legacy names of the centre properties.
			objApiInfo.registerProperty("Longitude", "centerLongitude", "1.0.0", "1.0.0", "1.1.6");
			objApiInfo.registerProperty("Latitude", "centerLatitude", "1.0.0", "1.0.0", "1.1.6");
			objApiInfo.registerProperty("longitude", "centerLongitude", "1.1.6", "1.1.6", "1.1.6");
			objApiInfo.registerProperty("latitude", "centerLatitude", "1.1.6", "1.1.6", "1.1.6");
		}

		return objApiInfo;
	}

	/**
	 * Returns the new key, e.g. "mapview_user0" then "mapview_user1", or "" when either coordinate
	 * is empty. latitude, longitude, title and snippet must be non-null. The marker appears only
	 * when updateImage receives the icon.
	 */
	public String addMarker(java.lang.String latitude, java.lang.String longitude, java.lang.String title, java.lang.String snippet, java.lang.String imageName) {
		Object annKey = "mapview_user" + (markerCounter++);
		if(!latitude.equals("") && !longitude.equals("")) {
			final LatLng latlng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

			final MarkerOptions mo = new MarkerOptions();
			mo.position(latlng);

			if(!title.equals("")) {
				mo.title(title);
			}
			if(!snippet.equals("")) {
				mo.snippet(snippet);
			}
			markerOptions.put(annKey, mo);
			
			// Without imageName the built-in user marker icon is loaded instead.
			if(imageName != null && !imageName.equals("")) {
				String resPath = MOMLMisc.resolvePath(this.uiElement.getRelativePath(), imageName);
				imgCache.loadImage(this.getMomlContext(), resPath, (String)annKey, this.getWidth(), this.getHeight(), "SHOW");
			} else {
				imgCache.loadImage(this.getMomlContext(), "embed:/org_fenmevex_moml_framework/mapview/img/usermarker.png", (String)annKey, this.getWidth(), this.getHeight(), "SHOW");
			}
		} else {
			annKey = "";
		}
		return (String)annKey;
	}

	/**
	 * Keeps the cached latitude and goes through the string form of setCenter, so the camera moves
	 * too.
	 */
	public void setCenterLongitude(double longitude) {
		this.setCenter(Double.toString(this.centerLatitude), Double.toString(longitude));
	}

	public void setCenterLatitude(double latitude) {
		this.setCenter(Double.toString(latitude), Double.toString(this.centerLongitude));
	}

	/**
	 * Reads the live camera target when the map exists, otherwise the cached value.
	 */
	public double getCenterLongitude() {
		if(this.mapFragment != null) {
			GoogleMap map = this.mapFragment.getMap();
			if(map != null) {
				CameraPosition pos = map.getCameraPosition();
				return pos.target.longitude;
			}
		}
		return this.centerLongitude;
	}

	public double getCenterLatitude() {
		if(this.mapFragment != null) {
			GoogleMap map = this.mapFragment.getMap();
			if(map != null) {
				CameraPosition pos = map.getCameraPosition();
				return pos.target.latitude;				
			}
		}
		return this.centerLatitude;
	}

	/**
	 * Reports the names setMapType accepts; hybrid reads back as "default|satellite", and other
	 * types or a missing fragment give "".
	 */
	public String getMapType() {
		String rtnTxt = "";
		if(mapFragment == null) {
		} else {
			int type = mapFragment.getMap().getMapType();
			if(type == GoogleMap.MAP_TYPE_NORMAL) {
				rtnTxt = "default";
			} else if(type == GoogleMap.MAP_TYPE_SATELLITE) {
				rtnTxt = "satellite";
			} else if(type ==  GoogleMap.MAP_TYPE_HYBRID) {
				rtnTxt = "default|satellite";
			} else {
				rtnTxt = "";
			}
		}
		return rtnTxt;
	}

	/**
	 * Same "lat,lng" form that setCenter(String) accepts, e.g. "37.5,127.0".
	 */
	public String getCenter() {
		if(this.mapFragment != null) {
			GoogleMap map = this.mapFragment.getMap();
			if(map != null) {
				CameraPosition pos = map.getCameraPosition();
				return new StringBuilder().append(pos.target.latitude).append(",").append(pos.target.longitude).toString();				
			}
		}
		return new StringBuilder().append(this.centerLatitude).append(",").append(this.centerLongitude).toString();
	}

	/**
	 * Returns the cached field, not the camera's current zoom.
	 */
	public String getZoomLevel() {
		return new StringBuilder().append(this.zoomLevel).toString();
	}

	@Override
	public void onActive() {
		if(this.mapFragment != null) {
			// An empty or unknown mapType attribute falls back to the normal map.
			this.setMapType(this.getAttrValue("mapType"));
			
			// reloadMarkers runs before the listeners are attached, so clearing and reloading
			// does not fire them.
			this.reloadMarkers();

			this.mapFragment.getMap().setOnInfoWindowClickListener(new InfoWindowClickAdapter(this));
			this.mapFragment.getMap().setOnCameraChangeListener(this.getCameraChangeListener());
			
			//set zoom level
			this.setZoomLevel(this.getAttrValue("zoomLevel"));
		}
	}

	@Override
	public void destroyView() {
		// Empties the map and both key collections before the base class tears the view down.
		if(mapFragment != null && mapFragment.getMap() != null) {
			this.mapFragment.getMap().clear();					
		}
		if(this.markers != null) {
			this.markers.clear();
		}
		if(this.markerOptions != null) {
			this.markerOptions.clear();
		}
		super.destroyView();
	}

	/**
	 * Builds a new adapter on every call.
	 */
	public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
		return new CameraChangeAdapter(this);		
	}

	/**
	 * Anything but exactly two comma-separated parts is ignored. "37.5, 127.0" works because
	 * parseDouble trims surrounding whitespace.
	 */
	public void setCenter(String attrValue) {
		if(MOMLMisc.isNotEmpty(attrValue) == true) {
			String[] centers = attrValue.split(",");
			if (centers.length == 2) {
				this.setCenter(centers[0], centers[1]);
			}
		}
	}

	/**
	 * Non-numeric values throw NumberFormatException before any field changes.
	 */
	public void setCenter(String latitude, String longitude) {
		if (latitude == null || longitude == null || latitude.equals("") || longitude.equals("")) {
			return;
		}

		// Values are stored even when the map is not ready, so getCenter and reloadMarkers can
		// use them later.
		this.centerLongitude = Double.parseDouble(longitude);
		this.centerLatitude = Double.parseDouble(latitude);

		if(this.mapFragment != null) {
			GoogleMap map = this.mapFragment.getMap();
			if(map != null) {
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(this.centerLatitude, this.centerLongitude)));
			}
		}
	}

	/**
	 * Caches the level and animates the camera over 300 ms; once the fragment exists, its map is
	 * expected to be non-null.
	 */
	public void setZoomLevel(String attrValue) {
		if (attrValue == null || attrValue.equals("")) {
			return;
		}

		this.zoomLevel = Integer.parseInt(attrValue);
		if(this.mapFragment != null) {
			this.mapFragment.getMap().animateCamera(CameraUpdateFactory.zoomTo(this.zoomLevel), 300, null);
		}
	}

	/**
	 * Both orders of "default|satellite" select hybrid; any other value selects the normal map.
	 */
	public void setMapType(java.lang.String type) {
		if(mapFragment != null) {
			if(MOMLMisc.isEqual(type, "default")) {
				mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else if(MOMLMisc.isEqual(type, "satellite")) {
				mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			} else if(MOMLMisc.isEqual(type, "default|satellite")  || MOMLMisc.isEqual(type, "satellite|default")) {
				mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else {
				mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}
	}

	/**
	 * Distance is in metres because Location.distanceBetween measures in metres; for example
	 * "1000" keeps non-user markers within 1 km of the given point visible in radius mode.
	 */
	public void setMarkVisibleDistance(java.lang.String latitude, java.lang.String longitude, java.lang.String distance) {
		if ((latitude == null || longitude == null || distance == null) || ((latitude.equals("") || longitude.equals("")) || distance.equals(""))) {
			return;
		}
		double lat = Double.parseDouble(latitude);
		double lon = Double.parseDouble(longitude);
		double dist = Double.parseDouble(distance);

		if (latitude.equals("") || longitude.equals("") || distance.equals("")) {
			return;
		}

		this.markVisibleLatitude = lat;
		this.markVisibleLongitude = lon;
		this.markVisibleDistance = dist;
		this.updateMarkerVisibility();
	}

	public void setMoveIndex(int moveIndex) {
	}

	/**
	 * Removes the key from the map and both collections, so data source keys such as "mapview_3"
	 * work too; an unknown key only clears absent entries.
	 */
	public void removeMarker(java.lang.String id) {
		if(id != null && !id.equals("")) {
			Marker marker = (Marker)this.markers.get(id);
			if(marker != null) {
				marker.remove();
			}
			this.markers.remove(id);
			this.markerOptions.remove(id);
		}
	}
	
	/**
	 * Assumes mapFragment is non-null. In bounds mode, an option is added to the map only when it
	 * is inside the view and not yet visible. Setting visible(true) marks it as added so it is not
	 * duplicated on the next camera change; options outside the view are reset to invisible and
	 * their marker is taken off the map.
	 */
	private void updateMarkerVisibility() {
		if(this.mapFragment.getMap() != null) {
			if(this.useBoundsFilter) {
				LatLngBounds bounds = this.mapFragment.getMap().getProjection().getVisibleRegion().latLngBounds;
				for(Object obj : this.markerOptions.entrySet()) {
					Map.Entry entry = (Map.Entry)obj;
					MarkerOptions mo = (MarkerOptions)entry.getValue();
					if(bounds.contains(mo.getPosition())) {
						if(!mo.isVisible()) {
							mo.visible(true);
							this.markers.put(entry.getKey(), this.mapFragment.getMap().addMarker(mo));
						}
					} else if(mo.isVisible()) {
						mo.visible(false);
						Marker added = (Marker)this.markers.remove(entry.getKey());
						if(added != null) {
							added.remove();
						}
					}
				}
			} else {
				// Radius mode: markers whose key starts with "mapview_user" are always shown, and
				// the rest are filtered by distance.
				for(Object o : this.markers.keySet()) {
					Marker marker = (Marker)this.markers.get(o);
					if(marker != null) {
						if(((String)o).startsWith("mapview_user")) {
							marker.setVisible(true);
						} else {
							// The radius filter is enabled only when the distance is greater
							// than zero.
							if(this.markVisibleDistance > 0) {
								LatLng current = marker.getPosition();

								float[] matrix = new float[3];
								// results[0] receives the distance in metres; with a 1000 m
								// radius, a marker 1500 m away is hidden.
								Location.distanceBetween(this.markVisibleLatitude, this.markVisibleLongitude, current.latitude, current.longitude, matrix);
								if(matrix[0] <= this.markVisibleDistance) {
									marker.setVisible(true);
								} else {
									marker.setVisible(false);
								}
							}
						}
					}
				}
			}
		}
	}
}
