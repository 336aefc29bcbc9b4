/*
 * Maps a binding path to its final form by checking cases in a fixed order. An empty path gives
 * "", and text starting with '<' comes back unchanged. A relative, scheme-less path whose first
 * segment names an item of the caller's container becomes a datasource: path. Anything else is
 * joined with the document folder and passed to the resource file manager. Finding items needs the
 * call context, so a resolver built with a null context never produces the datasource form.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Resolves the xml path of a data binding (a control's dataSource, xmlProcessing's node path)
 * against the document it is written in. The path is one of
 * <ul>
 * <li>a DATASOURCE id of the caller's container, optionally qualified ("root.feed") and
 * optionally followed by an xpath below the document root ("feed/rss/channel"): resolved to
 * "datasource:[manager id]/[id]" plus "/[xpath]" when given;</li>
 * <li>inline XML (starting with '&lt;'): kept as it is;</li>
 * <li>a resource path or url of an XML document: resolved against the document folder and
 * the application base url.</li>
 * </ul>
 */
public final class PathResolver
{
	/** Start of a resolved path that names a DATASOURCE item. */
	public static final String DATASOURCE_PREFIX = "datasource:";
	
	private MOMLContext momlContext;
	private CallContext callContext;
	
	public PathResolver(MOMLContext momlContext, CallContext callContext)
	{
		this.momlContext = momlContext;
		this.callContext = callContext;
	}
	
	/**
	 * Returns the DataSource list of the layout UIObjectFinder finds for "container". It is null
	 * when there is no call context or when that layout is not a MOMLUIContainer.
	 */
	private DataSourceManager findDataSourceManager()
	{
		if (callContext == null)
			return null;
		
		MOMLUIFrameLayout container = UIObjectFinder.findLayout(callContext, "container", false);
		if (container instanceof MOMLUIContainer)
			return ((MOMLUIContainer) container).getDataSourceNativeList();
		
		return null;
	}
	
	/**
	 * Scans the manager's shared item list linearly while holding DataSourceManager.syncObj. Ids
	 * compare case-sensitively.
	 */
	private static boolean hasItem(DataSourceManager manager, String itemId)
	{
		synchronized (DataSourceManager.syncObj)
		{
			ArrayList items = manager.dataSourceItems;
			for (int i = 0; i < items.size(); i++)
			{
				if (((DataSourceItemInfo) items.get(i)).momlItemId.equals(itemId))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * The "datasource:" form of the path when its first segment names an item of the caller's
	 * container, else null.
	 */
	private String resolveItem(String xmlPath)
	{
		// Only scheme-less paths that do not start with "/" can name an item. Embed, storage, web
		// and absolute paths go straight to file resolution.
		if (!MOMLMisc.isPathType(PathType.NONE, xmlPath) || xmlPath.startsWith("/"))
			return null;
		
		DataSourceManager manager = findDataSourceManager();
		if (manager == null)
			return null;
		
		String head = xmlPath;
		String xpath = "";
		// slash > 0 splits at the first slash: "root.feed/rss/channel" gives head "root.feed" and
		// xpath "rss/channel". A path with no slash is all head.
		int slash = xmlPath.indexOf('/');
		if (slash > 0)
		{
			head = xmlPath.substring(0, slash);
			xpath = xmlPath.substring(slash + 1);
		}
		
		// The whole name first, so a file name with a dot is not mistaken for a qualified id.
		String itemId = null;
		if (hasItem(manager, head))
		{
			itemId = head;
		}
		else
		{
			// For a head that is not itself an id, only the part after the last dot is tried:
			// "a.b.feed" looks up "feed".
			int dot = head.lastIndexOf('.');
			if (dot >= 0 && hasItem(manager, head.substring(dot + 1)))
				itemId = head.substring(dot + 1);
		}
		
		if (itemId == null)
			return null;
		
		// With manager id m1 and item feed this is "datasource:m1/feed", and "/rss/channel" is
		// appended when an xpath was given.
		String resolved = DATASOURCE_PREFIX + manager.managerId + "/" + itemId;
		if (xpath.length() > 0)
			resolved = resolved + "/" + xpath;
		
		return resolved;
	}
	
	/**
	 * @param docPath the folder of the document the path is written in (may be null)
	 * @param xmlPath the path as written
	 * @return the resolved path as described above, "" for an empty path
	 */
	public String resolvePath(String docPath, String xmlPath)
	{
		if (MOMLMisc.isEmpty(xmlPath))
			return "";
		
		if (xmlPath.startsWith("<"))
			return xmlPath;
		
		String item = resolveItem(xmlPath);
		if (item != null)
			return item;
		
		// Fallback: the path is joined with the document folder, and calculateResPath gives the
		// final resource path.
		String path = MOMLMisc.resolvePath(docPath, xmlPath);
		return momlContext.getResFileManager().calculateResPath(path);
	}
}
