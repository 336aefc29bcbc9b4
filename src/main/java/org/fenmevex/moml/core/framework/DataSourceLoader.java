/*
 * createLoadTask must be called before the thread starts, because run hands container to the
 * listener. createLoadTask returns this same object, so one loader serves one container at a time,
 * and a second call replaces the container for any run that has not yet reached the listener.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/**
 * The body of DataSourceManager.loadAllDataSource's "dataSource" thread: loads every DATASOURCE
 * item of the manager in the order the document gave them, takes away the progress lock screen
 * loadAllDataSource put up, then tells the manager's listener that the container's data is there
 * (on this thread, as MOMLDocumentHandler does when a document has no data source).
 */
public final class DataSourceLoader implements Runnable
{
	private DataSourceManager manager;
	private MOMLUIContainer container;
	
	public DataSourceLoader(DataSourceManager manager)
	{
		this.manager = manager;
	}
	
	public Runnable createLoadTask(MOMLUIContainer container)
	{
		this.container = container;
		return this;
	}
	
	@Override
	public void run()
	{
		MOMLContext context = DataSourceManager.getMomlContext(manager);
		
		ArrayList items;
		synchronized (DataSourceManager.syncObj)
		{
			// The item list is copied under DataSourceManager.syncObj. Items added by another
			// thread during loading therefore neither disturb the loop nor get loaded by this run.
			items = new ArrayList(manager.dataSourceItems);
		}
		
		for (int i = 0; i < items.size(); i++)
		{
			DataSourceItemInfo item = (DataSourceItemInfo) items.get(i);
			try
			{
				// Only a RuntimeException is caught per item; any other throwable ends the thread
				// before the lock screen is hidden.
				DataSourceManager.callLoadDataSourceItem(manager, context.getId(), context,
						manager.managerId, item.momlItemId, item.docPath);
			}
			catch (RuntimeException e)
			{
				// One item that cannot be loaded leaves it empty; the page is still drawn.
				e.printStackTrace();
			}
		}
		
		// The lock screen is hidden after every item has been tried, including items that failed.
		context.getApplicationInfo().hideProgressLockScreen("dataSource");
		
		// Without a listener, nothing is told that loading finished, but the lock screen is still
		// taken away.
		if (manager.downloadListener != null)
		{
			manager.downloadListener.downloadedDataSourcesNative(container, manager);
		}
	}
}
