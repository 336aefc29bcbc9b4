/*
 * Runs xpath queries under the lock that DataSourceManager uses for data-source updates. The two
 * Ex methods find the data-source manager of the "container" layout reached from the call context.
 * They reduce a dotted datasource id to its last segment and query by context id and manager id.
 * The overrides call the superclass under the same lock; most of them return null or 0 for a null
 * xpath without calling it.
 */
package org.fenmevex.moml.framework.pub.datasource;

import org.fenmevex.moml.core.framework.UIObjectFinder;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

public class XpathManager extends XpathNative {

	/**
	 * Java monitors are reentrant, so the Ex methods can hold this lock and still call
	 * findDataSourceManager, which locks it again.
	 */
	private static Object lock = DataSourceManager.syncObj;

	private static DataSourceManager findDataSourceManager(MOMLContext momlContext, CallContext context) {
		DataSourceManager dsManager = null;
		synchronized (lock) {

			momlContext.getUIManager();
			MOMLUIFrameLayout container = UIObjectFinder.findLayout(context, "container", false);

			// Only a MOMLUIContainer carries a manager; any other layout, or none, yields null.
			if (container != null && container instanceof MOMLUIContainer)
				dsManager = ((MOMLUIContainer) container).getDataSourceNativeList();
		}

		return dsManager;
	}

	public String xpathEvaluateEx(MOMLContext momlContext, CallContext context, String datasourceId, String xpathUni) {
		// An empty string is returned when no manager is found, whereas xpathNodeStrEx returns
		// null in that case.
		String retVal = "";
		synchronized (lock) {
			DataSourceManager dsManager = findDataSourceManager(momlContext, context);
			if (dsManager != null) {
				// Keeps only the text after the last dot, so "page.list.items" becomes "items"; an
				// id without a dot is used as is.
				int idx = datasourceId.lastIndexOf(".");
				if (idx != -1)
					datasourceId = datasourceId.substring(idx + 1);
				retVal = super.xpathEvaluateEx(momlContext.getId(), dsManager.managerId, datasourceId, xpathUni);
			}
		}
		return retVal;
	}

	public String xpathNodeStrEx(MOMLContext momlContext, CallContext context, String datasourceId, String xpathUni) {
		// Stays null when no manager is found.
		String retVal = null;
		synchronized (lock) {
			DataSourceManager dsManager = findDataSourceManager(momlContext, context);
			if (dsManager != null) {
				int idx = datasourceId.lastIndexOf(".");
				if (idx != -1)
					datasourceId = datasourceId.substring(idx + 1);
				retVal = super.xpathNodeStrEx(momlContext.getId(), dsManager.managerId, datasourceId, xpathUni);
			}
		}
		return retVal;
	}

	@Override
	public String xpathEvaluate(String managerId, String xpath) {
		String retVal = null;
		synchronized (lock) {
			// A null xpath yields null without calling the superclass.
			if (xpath == null)
				retVal = null;
			else {
				retVal = super.xpathEvaluate(managerId, xpath);
			}
		}

		return retVal;
	}

	@Override
	public String getValue(MOMLContext momlContext, String managerId, String xpath) {
		String retVal = null;
		synchronized (lock) {
			if (xpath == null) {
				retVal = null;
			} else {
				retVal = super.getValue(momlContext, managerId, xpath);
			}
		}

		return retVal;
	}

	@Override
	public int xpathNodeCount(String managerId, String xpath) {
		int retVal = 0;
		synchronized (lock) {
			// A null xpath counts as 0 nodes.
			if (xpath == null) {
				retVal = 0;
			} else {
				retVal = super.xpathNodeCount(managerId, xpath);
			}
		}

		return retVal;
	}

	@Override
	public String xpathNodeStr(String nodeItemId, String xpath) {
		String retVal = null;
		synchronized (lock) {
			if (xpath == null) {
				retVal = null;
			} else {
				retVal = super.xpathNodeStr(nodeItemId, xpath);
			}
		}

		return retVal;
	}

	@Override
	public int xpathNodePosition(String nodeItemId) {
		int retVal = 0;
		synchronized (lock) {
			// There is no null guard here; nodeItemId goes straight to the superclass.
			retVal = super.xpathNodePosition(nodeItemId);
		}

		return retVal;
	}

	@Override
	public void xpathSaveDataSource(String datasourceId, String nodeValue, int durationType) {
		synchronized (lock) {
			// The save also runs under the shared lock, so it cannot overlap a query or a
			// data-source update that holds it.
			super.xpathSaveDataSource(datasourceId, nodeValue, durationType);
		}

	}

}
