/*
 * Turns a tap on a marker's info window into the control's onAnnTouched event, passing name/value
 * pairs in one flat list.
 */
package org.fenmevex.moml.core.framework;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView2;

/**
 * A tap on the info window of a MAPVIEW2 marker fires the control's onAnnTouched with the
 * marker's title and snippet.
 */
public final class InfoWindowClickAdapter implements GoogleMap.OnInfoWindowClickListener {
	private final MOMLUIMapView2 view;

	public InfoWindowClickAdapter(MOMLUIMapView2 view) {
		this.view = view;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The list alternates name and value: "title", its text, "snippet", its text. A missing
		// title or snippet is sent as "" and never as null.
		ArrayList params = new ArrayList();
		params.add("title");
		params.add(marker.getTitle() == null ? "" : marker.getTitle());
		params.add("snippet");
		params.add(marker.getSnippet() == null ? "" : marker.getSnippet());
		view.dispatchEvent("onAnnTouched", params);
	}
}
