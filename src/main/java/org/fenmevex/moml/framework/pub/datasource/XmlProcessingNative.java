/*
 * Groups elements of an XML document for scripts, and the XML it reads comes from one of two
 * places. One is a DATASOURCE item that DataSourceNative has already loaded, used under
 * DataSourceNative.registry. The other is a document parsed just for this call. The item's handle
 * is used without a retain, so the lock is held around the native call to keep the handle from
 * being freed. A document loaded for the call is owned by it and released in finally. Every
 * failure becomes an empty string.
 */
package org.fenmevex.moml.framework.pub.datasource;

import org.fenmevex.moml.core.framework.PathResolver;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * xmlProcessing.groupByOrder over the documents of DataSourceNative, grouped by
 * libjni-moml-libxml (libxml2).
 */
public class XmlProcessingNative {

	static {
		try {
			System.loadLibrary("jni-moml-libxml");
		} catch (UnsatisfiedLinkError e) {
			// MomlEngine loads it as well; a native call fails later if it is really missing.
			e.printStackTrace();
		}
	}

	/**
	 * Copies the nodes xpath selects from the first node of contextPath (the document node for
	 * null) into groups of groupSize elements named groupName, all in one element named as the
	 * document's; that element as XML, or null when xpath is not valid, the context node does
	 * not exist or groupName is not an XML name.
	 */
	static native String groupNodes(long document, String contextPath, String xpath, int groupSize, String groupName);

	/**
	 * Groups the elements of an XML document, groupNum to a group: ITEM elements of
	 * &lt;LIST&gt;&lt;ITEM/&gt;&lt;ITEM/&gt;&lt;ITEM/&gt;&lt;/LIST&gt; by 2 in ROW elements give
	 * &lt;LIST&gt;&lt;ROW&gt;&lt;ITEM/&gt;&lt;ITEM/&gt;&lt;/ROW&gt;&lt;ROW&gt;&lt;ITEM/&gt;&lt;/ROW&gt;&lt;/LIST&gt;.
	 *
	 * @param docPath the folder of the calling document (may be null)
	 * @param xmlNodePath the document as written: a DATASOURCE id of the caller's container,
	 *            optionally with an xpath below its document element, a resource path or XML text
	 * @param orderBy the elements to group: an xpath, or an element name for all elements so named
	 * @param groupNum elements in a group; less than 1 puts all in one group
	 * @param parentUid the name of the group elements
	 * @param followuptarget xmlNodePath resolved by PathResolver
	 * @return the grouped XML; "" when the document cannot be had or an argument is not valid
	 */
	public String groupByOrder(MOMLContext momlContext, String docPath, String xmlNodePath, String orderBy,
			int groupNum, String parentUid, String followuptarget) {
		// Both the element selection and the group element name are required; without either
		// nothing is grouped.
		if (MOMLMisc.isEmpty(orderBy) || MOMLMisc.isEmpty(parentUid))
			return "";
		// Example: orderBy "ITEM" becomes "//ITEM", every ITEM element in the document;
		// "LIST/ITEM" contains a slash and is used unchanged.
		String xpath = orderBy.indexOf('/') >= 0 ? orderBy : "//" + orderBy;
		// A followuptarget that is not empty wins over resolving xmlNodePath against docPath.
		String target = MOMLMisc.isNotEmpty(followuptarget) ? followuptarget : MOMLMisc.resolvePath(docPath, xmlNodePath);
		if (MOMLMisc.isEmpty(target))
			return "";

		if (target.startsWith(PathResolver.DATASOURCE_PREFIX)) {
			// datasource:<manager id>/<item id>[/<xpath of the context>]
			String rest = target.substring(PathResolver.DATASOURCE_PREFIX.length());
			// A limit of 3 keeps the remaining xpath whole: "mgr/items/LIST/ROW" gives "mgr",
			// "items" and "LIST/ROW", so contextPath becomes "/LIST/ROW".
			String[] parts = rest.split("/", 3);
			// A rest of just a manager id, such as "mgr", names no item.
			if (parts.length < 2)
				return "";
			String contextPath = parts.length > 2 ? "/" + parts[2] : null;

			synchronized (DataSourceNative.registry) {
				DataSourceNative.Item item = DataSourceNative.findItem(momlContext.getId(), parts[0], parts[1]);
				// An item that is not loaded yet, or whose load failed, gives "" rather than
				// triggering a load.
				if (item == null || item.document == null || item.document.handle == 0)
					return "";
				return orEmpty(groupNodes(item.document.handle, contextPath, xpath, groupNum, parentUid));
			}
		}

		// Loaded for this call alone, from a resource path or from inline XML text.
		DataSourceNative.XmlDocument document = DataSourceNative.loadDocument(momlContext, target);
		if (document == null)
			return "";
		try {
			// With a null context the xpath starts from the document node.
			return orEmpty(groupNodes(document.handle, null, xpath, groupNum, parentUid));
		} finally {
			// This call holds the only use, so the release frees the handle.
			document.release();
		}
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}
}
