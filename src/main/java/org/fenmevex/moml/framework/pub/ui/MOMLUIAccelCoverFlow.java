/*
 * Drives a GL cover-flow control from the accelerometer. The offset is read and written through
 * object functions. The SensorManager and sensor are looked up in onInitialUpdate, which also
 * queues a CoverFlowStartTask on the main UI handler for two seconds later. The start and stop
 * methods set or clear the running flag and register or drop the shared CoverFlowSensorListener.
 * Visibility changes and attach re-register the listener only while running is set, and detach
 * always drops it.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.CoverFlowSensorListener;
import org.fenmevex.moml.core.framework.CoverFlowStartTask;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.framework.pub.core.FunctionHandler;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIAccelCoverFlow extends MOMLUIGLControl {
	public final float getOffset() {
		FunctionHandler.Return ret = new FunctionHandler.Return();
		callObjectFunction("offset", ret, new String[]{});
		// Truncates the parsed result toward zero in steps of 1/precisionScale; with 1000,
		// "1.23456" becomes 1234.56, then 1234, then 1.234.
		int w = (int)(precisionScale * Float.parseFloat(ret.value));
		return ((float)w) / precisionScale;
	}

	public final void setOffset(float offset) {
		callObjectFunction("setOffset", new FunctionHandler.Return(), new String[]{Float.toString(offset)});
	}

	private SensorManager sensorManager;
	private Sensor sensor;
	private int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
	private boolean running;
	private int precisionScale = 1000;
	private SensorEventListener sensorListener = new CoverFlowSensorListener(this);

	public MOMLUIAccelCoverFlow(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
		
	}

	/**
	 * True only when the control is visible and at least 10 pixels wide and 10 pixels high.
	 */
	public boolean checkRunning() {
		return (MOMLMisc.isControlVisible(this) && getWidth() >= 10 && getHeight() >= 10);
	}

	protected final void onInitialUpdate() {
		super.onInitialUpdate();

		sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		Handler mHandler = getMomlContext().mainUIHandler;
		mHandler.postDelayed(new CoverFlowStartTask(this), 2000);
	}

	public void setPreVisibility(BaseControl ctrl, int currPresent, int submitPresent, int elVisibility) {
		super.setPreVisibility(ctrl, currPresent, submitPresent, elVisibility);

		// sensorManager is assigned in onInitialUpdate, so visibility calls that arrive earlier
		// must do nothing.
		if (!isInitialUpdated) return;

		if (currPresent == View.VISIBLE && submitPresent == View.VISIBLE && elVisibility == View.VISIBLE) {
			if (running) {
				sensorManager.registerListener(sensorListener, sensor, sensorDelay);
			}
		}
		else {
			if (running) {
				sensorManager.unregisterListener(sensorListener);
			}
		}
	}

	public void start() {
		running = true;
		// Needs onInitialUpdate to have run first. Dropping any earlier registration keeps a
		// repeated start from registering on top of an existing one.
		sensorManager.unregisterListener(sensorListener);
		if (MOMLMisc.isControlVisible(this)) {
			sensorManager.registerListener(sensorListener, sensor, sensorDelay);
		}
	}

	public void stop() {
		running = false;
		sensorManager.unregisterListener(sensorListener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching unregisters without clearing running, so reattaching resumes the sensor; the
		// null check covers an attach before onInitialUpdate.
		if (running && sensorManager != null && MOMLMisc.isControlVisible(this)) {
			sensorManager.registerListener(sensorListener, sensor, sensorDelay);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
		super.onDetachedFromWindow();
	}
}
