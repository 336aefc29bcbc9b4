/*
 * Runs map pages in real activity lifecycles under Robolectric. The launch helper starts an
 * activity with a page URL in its intent and waits for the root.map control. Tests then drive the
 * page through its script functions, simulated taps and location fixes, and read back the map's
 * centre, overlays, camera and page variables. mapsV2Ready and gpsOn set up the shadow package
 * manager and location manager before launch, and that state shapes which errors the page shows.
 */
package org.fenmevex.moml;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.core.framework.MarkerOverlay;
import org.fenmevex.moml.framework.pub.core.IMOMLBaseActivityProxy;
import org.fenmevex.moml.framework.pub.core.MOMLActivity;
import org.fenmevex.moml.framework.pub.core.MOMLFragmentActivity;
import org.fenmevex.moml.framework.pub.core.MOMLMapActivity;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView2;
import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView_OLD;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.fenmevex.moml.ScriptObjectsTest.shownError;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MAPVIEW (maps v1 in a MOMLMapActivity) and MAPVIEW2 (a map fragment in a MOMLFragmentActivity). */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	/**
	 * Each of the three activities loads the page named by the "url" extra right after
	 * super.onCreate: one for maps v1, one for a fragment map, and a plain one used to show the
	 * errors for the wrong activity kind.
	 */
	public static class MapPageActivity extends MOMLMapActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loadUrl(getIntent().getStringExtra("url"));
		}
	}

	public static class FragmentPageActivity extends MOMLFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loadUrl(getIntent().getStringExtra("url"));
		}
	}

	public static class PlainPageActivity extends MOMLActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loadUrl(getIntent().getStringExtra("url"));
		}
	}

	/**
	 * setup() drives create, start and resume. The helper then waits for root.map and settles so
	 * later work posted to the main looper has run. Returning the controller lets a test pause,
	 * resume or destroy the activity.
	 */
	private static <T extends Activity> ActivityController<T> launch(Class<T> type, String page) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("url", url("map/" + page));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		waitFor(((IMOMLBaseActivityProxy) controller.get()).getMomlView(), "root.map");
		settle();
		return controller;
	}

	private static <T extends Activity> T start(Class<T> type, String page) throws Exception {
		return launch(type, page).get();
	}

	/**
	 * The named page function is run through the "function.root." prefix, and its result comes
	 * back as a string.
	 */
	private static String run(Activity activity, String function, Object... args) {
		MOMLView view = ((IMOMLBaseActivityProxy) activity).getMomlView();
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function, args);
	}

	private static String userVariable(Activity activity, String name) {
		return ((IMOMLBaseActivityProxy) activity).getMomlView().getRoot().runScript("userVariable." + name);
	}

	/** A finger put down and lifted at (x, y) of view, sent to the activity. */
	private static void tap(Activity activity, View view, int x, int y) {
		int[] at = new int[2];
		// Window coordinates are needed because the events go to the activity, not to the view.
		// The view-local x, y is offset by the view's place in the window.
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
		// The lift comes 50 ms after the touch at the same point, so the pair reads as a tap.
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
		activity.dispatchTouchEvent(down);
		activity.dispatchTouchEvent(up);
		// Idling runs anything the tap posted to the main looper, so assertions made after this
		// call see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Turns on the GPS provider of the shadow location manager and returns the manager so a test
	 * can send fixes through it.
	 */
	private static LocationManager gpsOn() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	/** The map key in the app's manifest data, and Google Play services on the device. */
	private static void mapsV2Ready(boolean key, boolean services) {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		ApplicationInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// The metadata bundle can be null when the manifest declares none, so one is created
		// before the key is put or removed.
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		if (key) {
			info.metaData.putString("com.google.android.maps.v2.API_KEY", "test-key");
		} else {
			info.metaData.remove("com.google.android.maps.v2.API_KEY");
		}
		// With services false, nothing is installed, but nothing is removed either; a package
		// installed earlier in the same test stays.
		if (services) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			gms.applicationInfo = new ApplicationInfo();
			gms.applicationInfo.packageName = gms.packageName;
			shadowOf(pm).installPackage(gms);
		}
	}

	private static void assertShown(String error) {
		String shown = shownError();
		// The shown text doubles as the failure message, so a mismatch reports what was actually
		// shown.
		assertTrue(shown, shown != null && shown.contains(error));
	}

	private static void assertAt(double lat, double lng, GeoPoint p) {
		// GeoPoint holds microdegrees, so 37500000 / 1E6 = 37.5. A tolerance of 1E-5 degrees
		// allows for rounding through the projection.
		assertEquals(lat, p.getLatitudeE6() / 1E6, 1E-5);
		assertEquals(lng, p.getLongitudeE6() / 1E6, 1E-5);
	}

	/** The point under the middle of the map. */
	private static GeoPoint center(MapView map) {
		// The centre is found from the pixel at half the map's width and height, turned back into
		// a point by the projection.
		return map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
	}

	@Test
	public void mapViewShowsRowsMovesTapsAndFollowsMyLocation() throws Exception {
		LocationManager lm = gpsOn();
		MapPageActivity activity = start(MapPageActivity.class, "map1.xml");
		MOMLUIMapView control = (MOMLUIMapView) waitFor(activity.getMomlView(), "root.map");
		MapView map = MOMLUIMapView.getMapView(control);
		assertSame(control, map.getParent());
		assertTrue(map.isShown());
		// The page sets zoom 10 and has two rows. The map starts on row 0, at 37.5,127.0.
		assertEquals(10, map.getZoomLevel());
		// a marker for each row, and the map on row 0 (moveIndex)
		ArrayList<MarkerOverlay> markers = new ArrayList<MarkerOverlay>();
		for (Object o : map.getOverlays()) {
			if (o instanceof MarkerOverlay)
				markers.add((MarkerOverlay) o);
		}
		// Only the MarkerOverlay entries are counted, one for each row; other overlays, such as
		// the location one, are skipped.
		assertEquals(2, markers.size());
		assertAt(37.5, 127.0, center(map));

		// The script function go takes a row index; row 1 is at 35.1,129.04.
		run(activity, "go", "1");
		assertAt(35.1, 129.04, center(map));

		// the marker stands on its point: a tap just above the point hits it
		Point busan = map.getProjection().toPixels(new GeoPoint(35100000, 129040000), null);
		// The tap lands 10 px above the point, because the marker is drawn above its point rather
		// than centred on it.
		tap(activity, map, busan.x, busan.y - 10);
		assertEquals("Busan/port", userVariable(activity, "tapped"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.25);
		fix.setLongitude(127.5);
		fix.setTime(System.currentTimeMillis());
		// Idling delivers the simulated fix. The my-location overlay must then be on the map and
		// the map must follow it to 37.25,127.5.
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		MyLocationOverlay me = MOMLUIMapView.getMyLocationOverlay(control);
		assertTrue(map.getOverlays().contains(me));
		assertAt(37.25, 127.5, me.getMyLocation());
		assertAt(37.25, 127.5, center(map));
		assertEquals("37.25,127.5", run(activity, "here"));
		// Moving to row 0 and back with backHere shows the map returns to the last fix rather than
		// to a row.
		run(activity, "go", "0");
		run(activity, "backHere");
		assertAt(37.25, 127.5, center(map));
	}

	@Test
	public void mapViewWithoutMyLocationShowsOnlyItsRows() throws Exception {
		gpsOn();
		MapPageActivity activity = start(MapPageActivity.class, "map3.xml");
		MapView map = MOMLUIMapView.getMapView((MOMLUIMapView) waitFor(activity.getMomlView(), "root.map"));
		// map3 has no my-location overlay, so its single overlay is the marker one, even with GPS
		// on.
		assertEquals(1, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof MarkerOverlay);
		assertAt(33.5, 126.5, center(map));
	}

	@Test
	public void aDestroyedMapActivityLeavesNoMapViewBehind() throws Exception {
		gpsOn();
		ActivityController<MapPageActivity> controller = launch(MapPageActivity.class, "map3.xml");
		MapPageActivity activity = controller.get();
		// mapViewCache is a static map keyed by activity. A destroyed activity must drop out of
		// it, so that entry no longer holds its map view.
		Map cache = ReflectionHelpers.getStaticField(MOMLUIMapView.class, "mapViewCache");
		assertTrue(cache.containsKey(activity));
		// The lifecycle runs in the platform's order, pause then stop then destroy, before the
		// cache is checked again.
		controller.pause().stop().destroy();
		assertFalse(cache.containsKey(activity));
	}

	@Test
	public void mapViewWithEveryLocationProviderOffShowsItsRows() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Every known provider is turned off, so the map has no location at all.
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		MapPageActivity activity = start(MapPageActivity.class, "map3.xml");
		MapView map = MOMLUIMapView.getMapView((MOMLUIMapView) waitFor(activity.getMomlView(), "root.map"));
		assertTrue(map.getOverlays().get(0) instanceof MarkerOverlay);
	}

	@Test
	public void oldMapViewShowsItsMapAtZoom15() throws Exception {
		MapPageActivity activity = start(MapPageActivity.class, "map4.xml");
		MOMLUIMapView_OLD control = (MOMLUIMapView_OLD) waitFor(activity.getMomlView(), "root.map");
		// The old control's map view is taken as its last child.
		MapView map = (MapView) control.getChildAt(control.getChildCount() - 1);
		assertTrue(map.isShown());
		assertEquals(15, map.getZoomLevel());
	}

	@Test
	public void mapView2ShowsCentreMovesAddsMarkerAndReportsItsInfoWindow() throws Exception {
		mapsV2Ready(true, true);
		FragmentPageActivity activity = start(FragmentPageActivity.class, "map2.xml");
		MOMLUIMapView2 control = (MOMLUIMapView2) waitFor(activity.getMomlView(), "root.map");
		// The map fragment is registered under the control's own view id, and its view is placed
		// directly in the control.
		SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(control.getId());
		View surface = fragment.getView();
		assertSame(control, surface.getParent());
		GoogleMap map = fragment.getMap();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		CameraPosition camera = map.getCameraPosition();
		assertEquals(37.5, camera.target.latitude, 1E-9);
		assertEquals(127.0, camera.target.longitude, 1E-9);
		assertEquals(12f, camera.zoom, 0f);

		run(activity, "go", "35.1", "129.04");
		// The camera moves at once, before any idling. The centre reported by the script is read
		// only after idling the main looper.
		assertEquals(35.1, map.getCameraPosition().target.latitude, 1E-9);
		shadowOf(Looper.getMainLooper()).idle();
		// The centre is reported as "lat,lng zoom", and the zoom stays at the page's 12 after the
		// move.
		assertEquals("35.1,129.04 12", run(activity, "center"));
		assertEquals("35.1,129.04", run(activity, "latLng"));

		// The script's add returns the new marker's id.
		assertEquals("mapview_user0", run(activity, "add", "35.1", "129.04", "Busan", "port"));
		settle();
		// a tap on the marker opens its info window, a tap on the window reports the marker
		Point p = map.getProjection().toScreenLocation(new LatLng(35.1, 129.04));
		// A tap 20 px above the point hits the marker and only opens its info window, so tapped
		// stays empty. A tap 80 px above then hits the window itself.
		tap(activity, surface, p.x, p.y - 20);
		assertEquals("", userVariable(activity, "tapped"));
		tap(activity, surface, p.x, p.y - 80);
		assertEquals("Busan/port", userVariable(activity, "tapped"));
	}

	@Test
	public void eachMapNeedsItsKindOfActivity() throws Exception {
		mapsV2Ready(true, true);
		gpsOn();
		// map1 is a maps v1 page in a plain activity, so it reports that the activity is not a
		// MapActivity.
		Activity first = start(PlainPageActivity.class, "map1.xml");
		assertShown("activity is not a kind of MapActivity class");
		// the page without its map is replaced
		((IMOMLBaseActivityProxy) first).getMomlView().loadUrl(url("map/map4.xml"));
		settle();
		// A map2 page in a plain activity reports the missing FragmentActivity, but its script
		// still answers with the page's centre and zoom.
		Activity plain = start(PlainPageActivity.class, "map2.xml");
		assertShown("activity is not a kind of FragmentActivity class");
		assertEquals("37.5,127.0 12", run(plain, "center"));
	}

	@Test
	public void mapView2WithoutKeyOrPlayServicesReportsAndHasNoMap() throws Exception {
		mapsV2Ready(true, false);
		FragmentPageActivity activity = start(FragmentPageActivity.class, "map2.xml");
		// Without Play services, an error is shown and no map fragment is added.
		assertShown("Google Play service is not ready.");
		assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

		// The key is removed and the services package is installed, so the second launch fails
		// only on the key.
		mapsV2Ready(false, true);
		activity = start(FragmentPageActivity.class, "map2.xml");
		assertShown("API_KEY not found");
		assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void unregisteredLifecycleCallbackHearsNoMoreResumes() throws Exception {
		final ArrayList<String> heard = new ArrayList<String>();
		Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) { heard.add(a.getClass().getSimpleName()); }
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		};
		gpsOn();
		mapsV2Ready(true, true);
		// Both activities are launched before the loop, with GPS and the v2 key and services in
		// place.
		ActivityController<?>[] activities = { launch(MapPageActivity.class, "map1.xml"), launch(FragmentPageActivity.class, "map2.xml") };
		for (ActivityController<?> a : activities) {
			IMOMLBaseActivityProxy proxy = (IMOMLBaseActivityProxy) a.get();
			proxy.registerActivityLifecycleCallbacks(callback);
			// Only the first pause and resume cycle happens while the callback is registered. Each
			// activity therefore adds exactly one name, in launch order.
			a.pause().resume();
			proxy.unregisterActivityLifecycleCallbacks(callback);
			a.pause().resume();
		}
		assertEquals("[MapPageActivity, FragmentPageActivity]", heard.toString());
	}
}
