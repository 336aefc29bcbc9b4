/*
 * Base list adapter whose items are MOMLUIWindow views; CalendarAdapter overrides its count,
 * items, views and click handling. The count includes extraItems, while getItem and getView read
 * only windows, and both lists start empty here.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.ui.MOMLUIWindow;

public class WindowListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private ArrayList windows = new ArrayList();
	private ArrayList extraItems = new ArrayList();

	/**
	 * Both lists start empty.
	 */
	public WindowListAdapter() {
		this.windows = new ArrayList();
		this.extraItems = new ArrayList();
	}

	/**
	 * Positions at or past windows.size() exist only through extraItems.
	 */
	public int getCount() {
		return windows.size() + extraItems.size();
	}

	public Object getItem(int position) {
		return windows.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; the window gets list layout params of its own size
		MOMLUIWindow itemObject = (MOMLUIWindow)windows.get(position);
		ViewGroup.LayoutParams layoutParams = itemObject.getLayoutParams();
		itemObject.setLayoutParams(new AbsListView.LayoutParams(layoutParams.width, layoutParams.height));

		return itemObject;
	}

	/**
	 * Does nothing; subclasses override it to handle clicks.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	}
}
