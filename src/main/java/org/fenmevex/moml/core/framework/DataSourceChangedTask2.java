/*
 * The adapter is created on the first run, and later runs only refresh it. Since
 * DataSourceAdapter2 reads its count from the list, notifyDataSetChanged is enough to pick up a
 * new size. The event fires on every run.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIList2;

/**
 * Posted when a LIST2 got a new data source: gives the list view its adapter the first time and
 * tells it the rows changed, then fires the list's onDataSourceChanged.
 */
public final class DataSourceChangedTask2 implements Runnable
{
	private MOMLUIList2 list;

	public DataSourceChangedTask2(MOMLUIList2 list)
	{
		this.list = list;
	}

	@Override
	public final void run()
	{
		if (list.adapter == null)
		{
			list.adapter = new DataSourceAdapter2(list);
			list.listView.setAdapter(list.adapter);
		}
		else
		{
			list.adapter.notifyDataSetChanged();
		}
		MOMLUIList2.fireDataSourceChanged(list);
	}
}
