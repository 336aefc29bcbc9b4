/*
 * Runs an accelerometer hole-in game on an image control. Child HOLE, GOAL and OBJECT elements
 * become AccelSpot entries, each shown through its own ImageView that starts invisible.
 * HoleInSensorListener is given this control and reaches its spots, running flag and sensor
 * manager through the static accessors. onInitialUpdate looks up the accelerometer and starts at
 * once. start puts the object back at its layout position and registers the listener, while stop,
 * remove and hidden visibility unregister it.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.AccelSpot;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.HoleInSensorListener;
import org.fenmevex.moml.core.framework.ImageManager;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIAccelHoleIn extends MOMLUIImage {
	private SensorManager sensorManager;
	private Sensor sensor;
	private int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
	private ArrayList holes = new ArrayList();
	private ArrayList goals = new ArrayList();
	private AccelSpot objectSpot = new AccelSpot(this, 10.0f, 10.0f, 10.0f, 10.0f, "#FF0000");
	/**
	 * Layout position of the OBJECT child, copied back into objectSpot by each start.
	 */
	private float objectStartX, objectStartY;
	private SensorEventListener sensorListener = new HoleInSensorListener(this);
	private boolean running;

	public MOMLUIAccelHoleIn(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
		
	}

	private String resolveImagePath(String imgUrl) {
		if (!MOMLMisc.isNotEmpty(imgUrl)) return "";
		return MOMLMisc.resolvePath(uiElement.getRelativePath(), imgUrl);
	}

	/**
	 * These static accessors let code outside the class, such as the sensor listener built with
	 * this control, read and change its private state.
	 */
	public static AccelSpot getObjectSpot(MOMLUIAccelHoleIn ctrl) { return ctrl.objectSpot; }
	public static ArrayList getHoles(MOMLUIAccelHoleIn ctrl) { return ctrl.holes; }
	public static ArrayList getGoals(MOMLUIAccelHoleIn ctrl) { return ctrl.goals; }
	public static boolean isRunning(MOMLUIAccelHoleIn ctrl) { return ctrl.running; }
	public static SensorManager getSensorManager(MOMLUIAccelHoleIn ctrl) { return ctrl.sensorManager; }
	public static void clearRunning(MOMLUIAccelHoleIn ctrl) { ctrl.running = false; }
	public static ImageManager getImgCache(MOMLUIAccelHoleIn ctrl) { return ctrl.imgCache; }

	public static ObjectApiInfo objApiInfo;
	/**
	 * Built on the first call and then shared by all instances through the static field; start and
	 * stop are registered on it.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("ACCELHOLEIN", "1.1.0.dev", "1.1.0", "", MOMLUIAccelHoleIn.class.getSuperclass());

			objApiInfo.registerMethod("start", null, 0, "1.1.0.dev", "1.1.0", "");
			objApiInfo.registerMethod("stop", null, 0, "1.1.0.dev", "1.1.0", "");
		}

		return objApiInfo;
	}

	public float getMOMLAutoSize(int dimension)	{
		float autoSize = super.getMOMLAutoSize(dimension);
		// Dimension 2 takes the image view's measured width and 3 its measured height; any other
		// value keeps the superclass result.
		if (dimension == 2) autoSize = getImgView().getMeasuredWidth();
		else if (dimension == 3) autoSize = getImgView().getMeasuredHeight();

		return autoSize;
	}

	protected final void onInitialUpdate() {
		sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Starting here registers the sensor as soon as the control is initialised, whether or not
		// it is shown.
		start();
	}

	public void remove() {
		stop();
		super.remove();
	}

	protected final void requestImageLoading() {
		super.requestImageLoading();

		// Each key carries the spot's list index, e.g. the second hole asks for "holeImg1";
		// updateImage uses the same keys to route drawables back.
		for (int i = 0; i < holes.size(); i++) {
			((AccelSpot)holes.get(i)).requestImage("holeImg" + i);
		}

		for (int i = 0; i < goals.size(); i++) {
			((AccelSpot)goals.get(i)).requestImage("goalImg" + i);
		}

		objectSpot.requestImage("objectImg");
	}

	public void updateImage(String imgUrl, Drawable d, String sourceUrl) {
		super.updateImage(imgUrl, d, sourceUrl);

		for (int i = 0; i < holes.size(); i++) {
			// The match is exact, so "holeImg1" never picks up a drawable meant for "holeImg10".
			if (imgUrl.equals("holeImg" + i)) {
				AccelSpot.getView((AccelSpot)holes.get(i)).setBackgroundDrawable(d);
			}
		}

		for (int i = 0; i < goals.size(); i++) {
			if (imgUrl.equals("goalImg" + i)) {
				AccelSpot.getView((AccelSpot)goals.get(i)).setBackgroundDrawable(d);
			}
		}

		if (imgUrl.equals("objectImg")) {
			AccelSpot.getView(objectSpot).setBackgroundDrawable(d);
		}
	}

	public void setChildElement(DocumentNode childElement, String dataSourceId, int pos) {
		// The parent's onHoleIn and onGoalIn serve as defaults for children that set no event of
		// their own.
		String holeInEvent = childElement.getAttrValue("onHoleIn");
		String goalInEvent = childElement.getAttrValue("onGoalIn");

		for (int i = 0; i < childElement.getItemSize(); i++) {
			DocumentNode item = (DocumentNode)childElement.getItem(i);

			// layout must hold at least four comma-separated numbers, e.g. "10,20,40,40". Fewer
			// parts throw ArrayIndexOutOfBoundsException, and non-numbers throw
			// NumberFormatException.
			String[] layout = item.getAttrValue("layout").split(",");
			String defaultImg = item.getAttrValue("defaultImg");
			
			AccelSpot spot = new AccelSpot(this, Float.parseFloat(layout[0]), Float.parseFloat(layout[1]), Float.parseFloat(layout[2]), Float.parseFloat(layout[3]), resolveImagePath(item.getAttrValue("defaultImg")));
			String tolerance = item.getAttrValue("tolerance");
			// A missing or empty tolerance falls back to 3.0.
			if (MOMLMisc.isNotEmpty(tolerance)) spot.tolerance = Float.parseFloat(tolerance);
			else spot.tolerance = 3.0f;

			if (item.getName().equals("HOLE")) {
				holes.add(spot);
				spot.onInEvent = item.getAttrValue("onHoleIn");
				if (!MOMLMisc.isNotEmpty(spot.onInEvent)) {
					spot.onInEvent = holeInEvent;
				}
			}
			else if (item.getName().equals("GOAL")) {
				goals.add(spot);
				spot.onInEvent = item.getAttrValue("onGoalIn");
				if (!MOMLMisc.isNotEmpty(spot.onInEvent)) {
					spot.onInEvent = goalInEvent;
				}
			}
			else if (item.getName().equals("OBJECT")) {
				// A later OBJECT child replaces an earlier one, and its position becomes the one
				// that start resets to.
				objectSpot = spot;
				objectStartX = objectSpot.x;
				objectStartY = objectSpot.y;
			}
			else {
				// Unknown child names are skipped before any view is created.
				continue;
			}
		
			// Each kept spot gets its own ImageView added to this control, hidden at first.
			AccelSpot.setView(spot, new ImageView(getContext()));
			AccelSpot.getView(spot).setVisibility(View.INVISIBLE);
			addView(AccelSpot.getView(spot));
		}
	}

	public void setPreVisibility(BaseControl ctrl, int currPresent, int submitPresent, int elVisibility) {
		super.setPreVisibility(ctrl, currPresent, submitPresent, elVisibility);

		if (!isInitialUpdated) return;

		if (currPresent == View.VISIBLE && submitPresent == View.VISIBLE && elVisibility == View.VISIBLE) {
			// The listener changes only while running, so a stopped game stays unregistered when
			// the control reappears.
			if (running) sensorManager.registerListener(sensorListener, sensor, sensorDelay);
		}
		else {
			if (running) sensorManager.unregisterListener(sensorListener);
		}
	}

	public void start() {
		running = true;
		objectSpot.x = objectStartX;
		objectSpot.y = objectStartY;
		sensorManager.unregisterListener(sensorListener);
		sensorManager.registerListener(sensorListener, sensor, sensorDelay);
	}

	public void stop() {
		running = false;
		// The null check lets remove run even before onInitialUpdate has looked up the sensor
		// manager.
		if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
	}

	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
	}
}
