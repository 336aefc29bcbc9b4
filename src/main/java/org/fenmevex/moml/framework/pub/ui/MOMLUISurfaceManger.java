/*
 * Keeps one registry of GLSurfaceView objects in static fields, so every manager instance shares
 * the same list and state flag. addSurfaceView registers a view unless that exact object is
 * already listed, changeSurfaceView swaps one view for another in place, getSurface looks a view
 * up, and removeSurfaceView drops it. onPause and onResume pass the lifecycle call to each listed
 * view in list order. The state flag is only stored and returned; no other method reads it.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class MOMLUISurfaceManger {

	private static boolean surfaceViewState = false; // true : used, false :
														// controllable
	// Surface Managers
	private static ArrayList surfaceViews = new ArrayList(); // management for
																// Surfaces

	public MOMLUISurfaceManger(MOMLContext context) {
	}

	public void addSurfaceView(GLSurfaceView view) {
		boolean isRegisted = false; // overlapping check
		for (int i = 0; i < surfaceViews.size(); i++) {
			// Views are compared by identity (==), not equals, so only the same object counts as a
			// duplicate.
			if (view == (GLSurfaceView) surfaceViews.get(i)) {

				isRegisted = true;
				break;
			}
		}
		if (isRegisted == false) {
			surfaceViews.add(view);
		}
	}

	public GLSurfaceView changeSurfaceView(GLSurfaceView oldView,
			GLSurfaceView newView) {
		GLSurfaceView retView = null;
		boolean bChanged = false;
		for (int i = 0; i < surfaceViews.size(); i++) {
			// If oldView is not found, newView is appended. The call returns newView either way:
			// with [A,B], change(B,C) gives [A,C] and change(D,E) gives [A,C,E].
			if (surfaceViews.get(i) == oldView) {
				// old is used, but change to next
				surfaceViews.set(i, newView);
				retView = (GLSurfaceView) surfaceViews.get(i);
				bChanged = true;
				break;
			}
		}

		if (bChanged == false) {
			surfaceViews.add(newView);
			retView = newView;
		}

		return retView;
	}

	/**
	 * Returns the argument itself when it is listed and null otherwise, so this works as a
	 * membership test.
	 */
	public GLSurfaceView getSurface(GLSurfaceView oldView) {
		GLSurfaceView retView = null;
		for (int i = 0; i < surfaceViews.size(); i++) {
			if (surfaceViews.get(i) == oldView) {
				retView = (GLSurfaceView) surfaceViews.get(i);
				break;
			}
		}

		return retView;
	}

	public boolean getSurfaceViewState() {
		return surfaceViewState;
	}

	public void onPause() {
		for (int i = 0; i < surfaceViews.size(); i++) {
			((GLSurfaceView) surfaceViews.get(i)).onPause();
		}
	}

	public void onResume() {
		int nViewCount = surfaceViews.size();
		for (int i = 0; i < nViewCount; i++)
			((GLSurfaceView) surfaceViews.get(i)).onResume();
	}

	public void removeSurfaceView(GLSurfaceView view) {
		for (int i = 0; i < surfaceViews.size(); i++) {
			if (view == (GLSurfaceView) surfaceViews.get(i)) {
				surfaceViews.remove(i);
			}
		}
	}

	public void setSurfaceViewState(boolean bState) {
		surfaceViewState = bState;
	}

}
