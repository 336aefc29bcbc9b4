/*
 * An eager adapter: the list view gets back the same prebuilt view for each position and never a
 * recycled one. requestResults holds one RequestResult per record index, so position n in the list
 * view, getItem(n) and record n always agree, even when no row could be built. The built rows also
 * go into the list's childViews, so its layout pass and initial update reach them; release undoes
 * both.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUIList;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The rows of a LIST, one per record of its data source. Every row is built when the adapter is
 * made: MOMLUIList.makeListItemData picks the item template for the record and drawListItem
 * builds it, with the data cursor on the record, so a script can reach any row ("items[n]") and
 * not only those on screen. The rows are the list's child views, laid out by its container's
 * layout pass ("0,0,{parent.width},auto"), and the list view shows them.
 *
 * A click on a row runs the row's onClick and a long click its onDelete, both taken from the
 * template; a row whose controls take the click itself does not reach the list view.
 */
public final class DataSourceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{
	private MOMLUIList list;
	private ListView listView;
	private String dataSourceId;
	/**
	 * One entry per record, in record order; an entry may hold no row.
	 */
	private ArrayList requestResults = new ArrayList();

	public DataSourceAdapter(MOMLUIList list, ListView listView, String dataSourceId)
	{
		this.list = list;
		this.listView = listView;
		this.dataSourceId = dataSourceId;

		buildRows();
	}

	private void buildRows()
	{
		int count = list.getDataSourceCount();
		for (int i = 0; i < count; i++)
		{
			DocumentNode element = list.makeListItemData(i);
			MOMLUIFrameLayout row = null;
			if (element != null)
			{
				row = list.drawListItem(element, i);
			}
			if (row != null)
			{
				// Layout values are stored only once the view has layout parameters.
				row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				list.childViews.add(row);
				if (row.childViews.size() > 0 && row.childViews.get(0) instanceof MOMLUIContainer)
				{
					((MOMLUIContainer) row.childViews.get(0)).loadLayout();
				}
			}
			// A RequestResult is added even when a record has no row, so the index in
			// requestResults stays equal to the record index.
			requestResults.add(new RequestResult(element, row));
		}

		// An empty data source adds nothing, so the layout is not invalidated.
		if (count > 0)
		{
			list.invalidateMomlLayout();
		}

		// Rows built after the list's own initial update have missed it, so they get theirs here.
		if (list.isInitialUpdated)
		{
			for (int i = 0; i < requestResults.size(); i++)
			{
				MOMLUIFrameLayout row = rowAt(i);
				if (row instanceof BaseControl)
				{
					((BaseControl) row).initialUpdate();
				}
			}
		}
	}

	private MOMLUIFrameLayout rowAt(int position)
	{
		// Callers treat a null row as a record without one: getView shows an empty row and the
		// other callers skip it.
		return ((RequestResult) requestResults.get(position)).getItem().getLayout();
	}

	public ArrayList getRequestResults()
	{
		return requestResults;
	}

	@Override
	public int getCount()
	{
		return requestResults.size();
	}

	@Override
	public Object getItem(int position)
	{
		return requestResults.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id. Ids therefore do not survive a data source change, which
		// agrees with BaseAdapter's default hasStableIds of false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored: each position always gets its own prebuilt row, so a row is
		// never rebound to another record.
		MOMLUIFrameLayout row = rowAt(position);
		if (row != null)
		{
			return row;
		}
		// A record no template matches shows as an empty row.
		View empty = new View(listView.getContext());
		empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		return empty;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		MOMLUIFrameLayout row = rowAt(position);
		if (row instanceof BaseControl)
		{
			BaseControl control = (BaseControl) row;
			// The script is read from the row at each click, so whatever value the attribute holds
			// at that moment is what runs.
			control.fireEventWithScript("onClick", control.getAttrValue("onClick"));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
	{
		MOMLUIFrameLayout row = rowAt(position);
		if (row instanceof BaseControl)
		{
			BaseControl control = (BaseControl) row;
			String onDelete = control.getAttrValue("onDelete");
			if (MOMLMisc.isNotEmpty(onDelete))
			{
				control.fireEventWithScript("onDelete", onDelete);
				// The long click is consumed only when an onDelete script ran.
				return true;
			}
		}
		// Returning false lets the list view carry on with its normal long-press handling.
		return false;
	}

	/**
	 * Removes the rows from the list; the list view must no longer show this adapter.
	 */
	public void release()
	{
		for (int i = 0; i < requestResults.size(); i++)
		{
			MOMLUIFrameLayout row = rowAt(i);
			if (row != null)
			{
				// Each row is detached three ways: removed from its parent view, removed from the
				// list's childViews, and its superView link cleared.
				row.remove();
				list.childViews.remove(row);
				row.superView = null;
			}
		}
		requestResults.clear();
		// After the clear, getCount is 0, and this tells any observer that remains.
		notifyDataSetChanged();
	}
}
