/*
 * Keeps the overlay items in a list and serves them to ItemizedOverlay through createItem and
 * size. addOverlay appends an item and calls populate so the overlay picks it up. A tap looks up
 * the item by index and dispatches onAnnTouched with name and value pairs.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.ui.MOMLUIMapView;

/**
 * The marker of a MAPVIEW data source row, drawn with the row's image standing on its point. A
 * tap on it fires the control's onAnnTouched with the item's title and snippet.
 */
public final class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
	private final MOMLUIMapView view;
	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public MarkerOverlay(MOMLUIMapView view, BitmapDrawable marker, Context context) {
		// boundCenterBottom puts the bottom centre of the image on the point.
		super(boundCenterBottom(marker));
		this.view = view;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		// populate reads size and createItem again; without it a new item is neither drawn nor
		// tappable.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		// Names and values alternate: "title", title, "snippet", snippet.
		ArrayList params = new ArrayList();
		params.add("title");
		params.add(item.getTitle());
		params.add("snippet");
		params.add(item.getSnippet());
		view.dispatchEvent("onAnnTouched", params);
		// True marks the tap as handled.
		return true;
	}
}
