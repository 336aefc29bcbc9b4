/*
 * Mutable record of an id, a latitude/longitude pair and a ViewGroup, each with a getter and a
 * setter and no validation. Values stay null or 0.0 until set.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.view.ViewGroup;

public class MOMLUIARItem {
	private String id;
	private double latitude;
	private double longitude;
	private ViewGroup windowItem;
	public String getId() {
		return id;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public ViewGroup getWindowItem() {
		return windowItem;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setWindowItem(ViewGroup windowItem) {
		this.windowItem = windowItem;
	}
}
