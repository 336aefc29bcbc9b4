/*
 * fireDataSourceChanged runs on every run, whether or not an adapter was attached. A second task
 * posted for the same list therefore only fires the event again.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIList;

/**
 * Posted when a list got a new data source: builds the list's rows from it, then fires the list's
 * onDataSourceChanged.
 */
public final class DataSourceChangedTask implements Runnable
{
	private MOMLUIList list;

	public DataSourceChangedTask(MOMLUIList list)
	{
		this.list = list;
	}

	@Override
	public final void run()
	{
		// A data source replaced before this ran has been released with its adapter; only the
		// current one is built.
		if (list.adapter == null)
		{
			list.attachAdapter();
		}
		MOMLUIList.fireDataSourceChanged(list);
	}
}
