// Stand-in for Google Play services' Marker: a marker on a map, made from MarkerOptions; it is
// taken off the map's marker list by remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private boolean visible;

	/**
	 * The icon in the options is dropped. This constructor is public, while the real Marker is
	 * only made through GoogleMap.addMarker.
	 */
	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.visible = options.isVisible();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		owner.remove(this);
	}
}
