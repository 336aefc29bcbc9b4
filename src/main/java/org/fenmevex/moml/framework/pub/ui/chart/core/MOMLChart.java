/*
 * Registers the CHART tag with the UI manager of the context found for the given view, mapping it
 * to MOMLUIChart by its fully qualified class name.
 */
package org.fenmevex.moml.framework.pub.ui.chart.core;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLView;

public class MOMLChart {
	
	public static void init(MOMLView momlView) {
		MOMLContext momlContext = MOMLContextManager.getInstance().findMomlContext(momlView);
		StringBuilder sb = new StringBuilder();
		sb.append("org.fenmevex.moml.framework.pub.ui.chart.");
		sb.append("MOMLUIChart");

		momlContext.getUIManager().registerUIComponent("CHART", sb.toString());
	}
}
