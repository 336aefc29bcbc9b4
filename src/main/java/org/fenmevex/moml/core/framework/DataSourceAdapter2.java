/*
 * A recycling adapter. The three parallel lists rows, positions and layouts each grow by one entry
 * whenever getView has to build a row, and only reset clears them. Every call to getItemViewType
 * or getView finds the LISTLAYOUT again by moving the data source cursor to the record and
 * evaluating conditions, so both calls move that cursor as a side effect. A row whose record
 * scrolls away keeps its entry, and its place in the list's childViews, until the list view hands
 * it back as convertView; it is then rebound in place.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUIList2;

/**
 * The rows of a LIST2, built only for the records the list view shows and reused as it scrolls.
 * A record's row is a CONTAINER holding the children of the LISTLAYOUT chosen for it (the first
 * whose condition is true with the data cursor on the record, else the first without one); each
 * LISTLAYOUT is a row type of the list view, so a row is only reused for a record of the same
 * LISTLAYOUT. A reused row is bound to its new record: the cursor moves to it and the attributes
 * with scripts are evaluated again, the others keep their values.
 *
 * The rows are the list's child views, laid out by its container's layout pass.
 */
public final class DataSourceAdapter2 extends BaseAdapter
{
	private MOMLUIList2 list;
	/** Every row built, in the order built. */
	private ArrayList rows = new ArrayList();
	/** The record each row of rows shows (Integer), at the same index. */
	private ArrayList positions = new ArrayList();
	/** The LISTLAYOUT index each row of rows was built from (Integer), at the same index. */
	private ArrayList layouts = new ArrayList();

	public DataSourceAdapter2(MOMLUIList2 list)
	{
		this.list = list;
	}

	@Override
	public int getCount()
	{
		// The count is read live from the data source, so a notifyDataSetChanged is enough for the
		// adapter to pick up a new size.
		return list.getDataSourceCount();
	}

	@Override
	public Object getItem(int position)
	{
		return getContainer(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Android's adapter contract requires at least one view type, even when the list has no
		// LISTLAYOUT.
		return Math.max(1, list.getListLayoutCount());
	}

	@Override
	public int getItemViewType(int position)
	{
		int layout = findListLayout(position);
		// IGNORE_ITEM_VIEW_TYPE stops the list view from recycling the empty placeholder for an
		// unmatched record into a real row.
		return layout >= 0 ? layout : IGNORE_ITEM_VIEW_TYPE;
	}

	/**
	 * The index of the LISTLAYOUT for the record, or -1 when none fits.
	 */
	private int findListLayout(int position)
	{
		// The cursor is moved to the record first, because conditions read the record through it;
		// the cursor stays there afterwards.
		new XpathManager().xpathSaveDataSource(list.getMomlContext().getId(), list.dataSourceId, position);

		int fallback = -1;
		for (int i = 0, n = list.getListLayoutCount(); i < n; i++)
		{
			String condition = list.getListLayout(i).getCondition();
			if (condition == null)
			{
				// Only the first LISTLAYOUT without a condition becomes the fallback, and a true
				// condition later on still wins over it. Example: with A (no condition) and B, a
				// record for which B is true gives B, and otherwise gives A.
				if (fallback < 0)
				{
					fallback = i;
				}
			}
			else
			{
				String value = AgateScriptBridge.evaluateCondition(new CallContext(list), condition);
				// Only "", "0" and "false" count as false; any other text, such as "no" or "0.0",
				// counts as true.
				if (!(value.equals("") || value.equals("0") || value.equals("false")))
				{
					return i;
				}
			}
		}
		return fallback;
	}

	/**
	 * The row that shows the record, or null when the record has no row now.
	 */
	public MOMLUIContainer getContainer(int index)
	{
		// A linear search. A row that gave up its record holds -1, so it never matches a real
		// index.
		int i = positions.indexOf(Integer.valueOf(index));
		return i >= 0 ? (MOMLUIContainer) rows.get(i) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Finding the layout again also leaves the cursor on this record.
		int layout = findListLayout(position);
		if (layout < 0)
		{
			View empty = new View(parent.getContext());
			empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			return empty;
		}

		// convertView is looked up among the rows this adapter built. A null or unknown view gives
		// -1, and a new row is built.
		int i = rows.indexOf(convertView);
		// A row is reused only if it was built from the same LISTLAYOUT, because its children came
		// from that template.
		if (i >= 0 && ((Integer) layouts.get(i)).intValue() == layout)
		{
			// The row already showing this record is returned as it is.
			if (((Integer) positions.get(i)).intValue() != position)
			{
				positions.set(i, Integer.valueOf(position));
				bind((MOMLUIContainer) convertView, position);
			}
			return convertView;
		}

		// Reached when convertView is null, unknown, or of another LISTLAYOUT.
		MOMLUIContainer row = build(list.getListLayout(layout), position);
		if (row == null)
		{
			// A node that does not create a MOMLUIContainer gives a plain view that is not
			// tracked.
			return new View(parent.getContext());
		}
		// A record has one row: one left from before gives it up.
		int old = positions.indexOf(Integer.valueOf(position));
		if (old >= 0)
		{
			// The old row is kept but marked -1. getContainer(position) then finds the new row,
			// and the old one can still be reused for another record.
			positions.set(old, Integer.valueOf(-1));
		}
		// The three lists are appended together, so index i describes the same row in each.
		rows.add(row);
		positions.add(Integer.valueOf(position));
		layouts.add(Integer.valueOf(layout));
		return row;
	}

	private MOMLUIContainer build(ListLayout listLayout, int position)
	{
		DocumentNode template = listLayout.getElement();
		DocumentNode node = new DocumentNode();
		node.setName("CONTAINER");
		node.setChilds(template.getChilds());
		// Without a layout attribute on the LISTLAYOUT, the row defaults to the parent's full
		// width and automatic height.
		node.addAttr("layout", template.getAttrValue("layout", "0,0,{parent.width},auto"));
		node.setElementIndex(listLayout.getIndex());
		node.setDocumentId(list.uiElement.getDocumentId());
		node.setSrcFileInfo(list.uiElement.getFilePath(), list.uiElement.getLineNumber(), list.uiElement.getColumnNumber());

		MOMLUIFrameLayout view = node.createView(list.getMomlContext(), null);
		if (!(view instanceof MOMLUIContainer))
		{
			return null;
		}
		MOMLUIContainer row = (MOMLUIContainer) view;
		// The row belongs to the list without being a child of its frame: the list view holds it.
		row.superView = list;
		list.childViews.add(row);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		row.setLayoutAttrs(node.getAttributes());
		// The record is set before updateLayoutMOMLAttribute and setChildElement, so attributes
		// and children are built against the record at position.
		row.setParentDataSourceInfo(list.dataSourceId, position);
		row.updateLayoutMOMLAttribute();
		row.setChildElement(node, list.dataSourceId, position);
		row.loadLayout();

		// Each new row marks the list's layout as needing another pass.
		list.invalidateMomlLayout();
		// A row built after the list's initial update gets one of its own, as in
		// DataSourceAdapter.
		if (list.isInitialUpdated)
		{
			row.initialUpdate();
		}
		return row;
	}

	/**
	 * Binds a reused row to another record.
	 */
	private void bind(MOMLUIContainer row, int position)
	{
		row.setParentDataSourceInfo(list.dataSourceId, position);
		rebind(row);
		list.invalidateMomlLayout();
	}

	private static void rebind(MOMLUIFrameLayout view)
	{
		// Recurses depth-first over the whole subtree, so every control in the row re-evaluates
		// against the new record, not just the CONTAINER.
		if (view instanceof BaseControl)
		{
			BaseControl control = (BaseControl) view;
			// Cached values are cleared first, so that values computed for the previous record are
			// dropped.
			control.clearUserAndLayoutCacheAttrsByLayoutAttr();
			control.updateLayoutMOMLAttributeForReuse();
		}
		for (int i = 0; i < view.childViews.size(); i++)
		{
			rebind((MOMLUIFrameLayout) view.childViews.get(i));
		}
	}

	/**
	 * Drops every row, as when the data source changes; rows are built again as the list view
	 * asks for them.
	 */
	public void reset()
	{
		// Detaches the rows as DataSourceAdapter.release does, but does not notify the list view.
		for (int i = 0; i < rows.size(); i++)
		{
			MOMLUIContainer row = (MOMLUIContainer) rows.get(i);
			row.remove();
			list.childViews.remove(row);
			row.superView = null;
		}
		// The three lists are cleared together, which keeps their indexes aligned.
		rows.clear();
		positions.clear();
		layouts.clear();
	}
}
