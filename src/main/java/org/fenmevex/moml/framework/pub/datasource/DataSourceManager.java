/*
 * Wraps the superclass data-source registry so that each add, remove and count call runs while
 * holding the shared static lock syncObj. Each manager gets an id string from a counter shared
 * across all instances. Static methods add, count and remove data sources keyed by a context id.
 * Instance methods register this manager and its items under its own context's id, and keep a
 * local list of item info objects. loadAllDataSource shows a progress lock screen, then starts a
 * thread named "dataSource" that runs a task DataSourceLoader builds from this manager.
 */
package org.fenmevex.moml.framework.pub.datasource;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DataSourceItemInfo;
import org.fenmevex.moml.core.framework.DataSourceLoader;
import org.fenmevex.moml.core.framework.PathResolver;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.DownLoadNativeListener;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

public class DataSourceManager extends DataSourceNative {

	/**
	 * Monitor for the registry calls below; XpathManager locks the same object, so its queries and
	 * these locked updates do not interleave.
	 */
	public static Object syncObj = new Object();

	private MOMLContext momlContext;

	public String managerId;
	/**
	 * Raw list of DataSourceItemInfo, appended to in addDataSourceItem; nothing in this class
	 * removes entries.
	 */
	public ArrayList dataSourceItems = new ArrayList();

	/**
	 * Construction counter shared by all managers; it is only read and incremented inside syncObj.
	 */
	private static int instanceCount = 0;
	public DownLoadNativeListener downloadListener;

	public static MOMLContext getMomlContext(DataSourceManager dataSourceManager) {
		return dataSourceManager.momlContext;
	}

	// Lets code outside this class run the superclass item loader on a manager.
	public static void callLoadDataSourceItem(DataSourceManager dataSourceManager, String contextId, MOMLContext context, String ownerManagerId, String itemId, String docPath) {
		dataSourceManager.invokeSuperLoadDataSourceItem(contextId, context, ownerManagerId, itemId, docPath);
	}

	public DataSourceManager(MOMLContext applicationContext) {
		synchronized (syncObj) {
			this.momlContext = applicationContext;
			// Incrementing and reading under one lock gives each manager a distinct id, for
			// example "1" for the first and "2" for the second.
			DataSourceManager.instanceCount++;
			this.managerId = "" + instanceCount;
		}
	}

	public static void addDataSource(MOMLContext momlContext, CallContext context, String momlId, String docPath, String xmlPath, String nodeName) {
		synchronized (syncObj) {
			// The resolved path is passed along with the raw docPath and xmlPath rather than
			// replacing them.
			String combinePath = new PathResolver(momlContext, context).resolvePath(docPath, xmlPath);

			DataSourceNative.addDataSource(momlContext.getId(), momlContext, momlId, docPath, xmlPath, nodeName, combinePath);
		}
	}

	public static int getDataSourceNodeSize(String contextId, String key) {
		int ret = 0;

		// A null key returns 0 at once, without taking the lock.
		if (key == null)
			return 0;

		synchronized (syncObj) {

			ret = DataSourceNative.dataSourceItemNodeSize(contextId, key);

		}
		return ret;
	}

	public static void removeDataSource(String parentMomlContextId, String momlId) {
		// A null momlId is ignored.
		if (momlId == null)
			return;
		synchronized (syncObj) {

			DataSourceNative.removeDataSource(parentMomlContextId, momlId);
		}
	}

	public void addDataSourceItem(String ownerMamagerId, String momlItemId, String docPath, String nodeValue) {
		// The agent passed to the superclass is always "/".
		String agent = "/";

		synchronized (syncObj) {
			super.addDataSourceItem(momlContext.getId(), momlContext, ownerMamagerId, momlItemId, docPath, nodeValue, agent);
			// The local record is added only after superclass registration returns, so a thrown
			// exception leaves the list unchanged.
			dataSourceItems.add(new DataSourceItemInfo(momlItemId, docPath, nodeValue));
		}

	}

	public void addDataSourceManager() {
		synchronized (syncObj) {
			super.addDataSourceManager(momlContext.getId(), managerId);
		}
	}

	public void loadAllDataSource(MOMLUIContainer momlUIContainer, DownLoadNativeListener downLoadNativeListener) {
		// Stored in a public field before the thread starts; this method returns as soon as the
		// thread starts, without waiting for the load.
		downloadListener = downLoadNativeListener;

		// The lock screen goes up before the loader thread exists, so it covers the whole load.
		momlContext.getApplicationInfo().showProgressLockScreen("dataSource");

		String threadName = "dataSource";
		Thread t = new Thread(new DataSourceLoader(this).createLoadTask(momlUIContainer));
		t.setName(threadName);
		t.start();

	}

	@Override
	public void removeDataSourceManager(String parentMomlContextId, String momlId) {
		// A null momlId is ignored, as in the static removeDataSource.
		if (momlId == null)
			return;
		synchronized (syncObj) {

			super.removeDataSourceManager(parentMomlContextId, momlId);
		}
	}

	/**
	 * Private bridge so the static callLoadDataSourceItem can reach the superclass method through
	 * super; it does not take syncObj.
	 */
	private void invokeSuperLoadDataSourceItem(String contextId, MOMLContext context, String ownerManagerId, String itemId, String docPath) {
		super.loadDataSourceItem(contextId, context, ownerManagerId, itemId, docPath);
	}

}
