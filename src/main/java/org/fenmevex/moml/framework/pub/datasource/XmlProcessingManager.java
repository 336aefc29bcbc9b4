/*
 * Groups XML nodes by an ordering. groupByOrder takes the caller's relative path from the call
 * context and resolves the node path against it. It then passes both the raw and the resolved
 * path, along with the order and group settings, to the superclass.
 */
package org.fenmevex.moml.framework.pub.datasource;

import org.fenmevex.moml.core.framework.PathResolver;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class XmlProcessingManager extends XmlProcessingNative {

	private MOMLContext momlContext;

	public XmlProcessingManager(MOMLContext momlContext) {
		super();
		this.momlContext = momlContext;
	}

	/**
	 * Returns null when there is no context or no caller; otherwise returns the context's relative
	 * path.
	 */
	private static String resolveRelativePath(CallContext context) {
		String relativePath = null;
		if (context == null || context.getCaller() == null) {
			return null;
		} else {
			relativePath = context.getRelativePath();
		}
		return relativePath;
	}

	public String groupByOrder(CallContext context, String xmlNodePath, String orderBy, int groupNum, String parentUid) {
		String caller = resolveRelativePath(context);

		// A null caller is passed through to PathResolver unchanged.
		String followuptarget = new PathResolver(momlContext, context).resolvePath(caller, xmlNodePath);

		return super.groupByOrder(momlContext, caller, xmlNodePath, orderBy, groupNum, parentUid, followuptarget);

	}

}
