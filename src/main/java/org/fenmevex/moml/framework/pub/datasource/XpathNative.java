/*
 * Every public call holds DataSourceNative.registry across both the lookup and the native call,
 * because cursors, bindings and items hold handles that another thread may release. The cursor
 * refers to a binding object rather than its id, so a binding replaced under the same id drops the
 * cursor through dropBinding and never redirects it. Inline XML for getValue is parsed for each
 * call and released in finally.
 */
package org.fenmevex.moml.framework.pub.datasource;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * XPath over the data sources of DataSourceNative, evaluated by libjni-moml-libxml (libxml2).
 * Each context has a current row, set by xpathSaveDataSource before a data-bound control or a
 * script reads its record: the position-th node (from 0) of a control data source's rows. The
 * plain calls evaluate relative to that row; the Ex calls take a DATASOURCE item of a document
 * instead and start from its top node. Expressions that fail, and calls without a current row,
 * give "" (strings), 0 (counts) or -1 (position).
 */
public class XpathNative {

	static {
		try {
			System.loadLibrary("jni-moml-libxml");
		} catch (UnsatisfiedLinkError e) {
			// MomlEngine loads it as well; a native call fails later if it is really missing.
			e.printStackTrace();
		}
	}

	/*
	 * The natives take a document handle and a context: the index-th node (from 0) selected by
	 * contextPath from the document node, or the document node itself for a null or empty
	 * contextPath. They return null (-1 for countNodes) when the expression is not valid or the
	 * context node does not exist.
	 */

	/** The XPath string value of the expression: the text of the first node for node sets. */
	static native String evaluateString(long document, String contextPath, int index, String xpath);

	/**
	 * The first node the expression selects, as XML for elements and documents and as its text
	 * for other nodes; the context node itself for an empty expression. Non-node results give
	 * their string value.
	 */
	static native String nodeString(long document, String contextPath, int index, String xpath);

	/** The number of nodes the expression selects, 0 when it selects no node set. */
	static native int countNodes(long document, String contextPath, int index, String xpath);

	/**
	 * Turns the null a native call returns for a failed evaluation into "".
	 */
	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	private static DataSourceNative.Cursor cursorOf(String contextId) {
		// A cursor whose binding has no document, because its load failed, or whose handle is
		// freed counts as no current row.
		DataSourceNative.Cursor cursor = (DataSourceNative.Cursor) DataSourceNative.cursors.get(contextId);
		if (cursor == null || cursor.binding.document == null || cursor.binding.document.handle == 0)
			return null;
		return cursor;
	}

	private static DataSourceNative.Item loadedItem(String contextId, String managerId, String datasourceId) {
		// An item counts only once loadDataSourceItem has given it a parsed document.
		DataSourceNative.Item item = DataSourceNative.findItem(contextId, managerId, datasourceId);
		if (item == null || item.document == null || item.document.handle == 0)
			return null;
		return item;
	}

	/**
	 * Makes the position-th row of the context's control data source dataSourceId the current
	 * row; an unknown data source leaves the context without one.
	 */
	public void xpathSaveDataSource(String contextId, String dataSourceId, int position) {
		synchronized (DataSourceNative.registry) {
			// A binding whose document failed to load is still saved as the cursor, and cursorOf
			// then rejects it on every read.
			DataSourceNative.Binding binding = DataSourceNative.findBinding(contextId, dataSourceId);
			if (binding == null) {
				DataSourceNative.cursors.remove(contextId);
				return;
			}

			DataSourceNative.Cursor cursor = new DataSourceNative.Cursor();
			cursor.binding = binding;
			// Not checked against the row count; a position past the last row makes the reads
			// return "" or 0 while xpathNodePosition still returns it.
			cursor.position = position;
			DataSourceNative.cursors.put(contextId, cursor);
		}
	}

	/** The position (from 0) of the current row, -1 without one. */
	public int xpathNodePosition(String contextId) {
		synchronized (DataSourceNative.registry) {
			DataSourceNative.Cursor cursor = cursorOf(contextId);
			return cursor != null ? cursor.position : -1;
		}
	}

	public String xpathEvaluate(String contextId, String xpath) {
		synchronized (DataSourceNative.registry) {
			DataSourceNative.Cursor cursor = cursorOf(contextId);
			if (cursor == null || xpath == null)
				return "";
			// Example: rows "/LIST/ITEM" and position 2 make the third ITEM the context, and xpath
			// "NAME" then gives the text of its NAME child.
			return orEmpty(evaluateString(cursor.binding.document.handle, cursor.binding.rows, cursor.position, xpath));
		}
	}

	public String xpathNodeStr(String contextId, String xpath) {
		synchronized (DataSourceNative.registry) {
			DataSourceNative.Cursor cursor = cursorOf(contextId);
			if (cursor == null)
				return "";
			// An empty xpath returns the current row itself, as XML for an element.
			return orEmpty(nodeString(cursor.binding.document.handle, cursor.binding.rows, cursor.position, xpath));
		}
	}

	public int xpathNodeCount(String contextId, String xpath) {
		synchronized (DataSourceNative.registry) {
			DataSourceNative.Cursor cursor = cursorOf(contextId);
			if (cursor == null || xpath == null)
				return 0;
			// The -1 of an invalid expression is clamped to 0.
			int count = countNodes(cursor.binding.document.handle, cursor.binding.rows, cursor.position, xpath);
			return count > 0 ? count : 0;
		}
	}

	/**
	 * Evaluates xpath in the DATASOURCE item datasourceId of the manager managerId.
	 */
	public String xpathEvaluateEx(String contextId, String managerId, String datasourceId, String xpath) {
		synchronized (DataSourceNative.registry) {
			DataSourceNative.Item item = loadedItem(contextId, managerId, datasourceId);
			if (item == null || xpath == null)
				return "";
			// agent is the context path and index 0 takes its first node; a null agent starts from
			// the document node.
			return orEmpty(evaluateString(item.document.handle, item.agent, 0, xpath));
		}
	}

	public String xpathNodeStrEx(String contextId, String managerId, String datasourceId, String xpath) {
		synchronized (DataSourceNative.registry) {
			DataSourceNative.Item item = loadedItem(contextId, managerId, datasourceId);
			if (item == null)
				return "";
			// An empty xpath gives the agent's node itself.
			return orEmpty(nodeString(item.document.handle, item.agent, 0, xpath));
		}
	}

	/**
	 * Evaluates xpath on the XML text xml (inline data, not a data source).
	 */
	public String getValue(MOMLContext momlContext, String xml, String xpath) {
		// Only XML text is taken here; loadDocument would read anything else as a path.
		if (xml == null || !xml.startsWith("<") || xpath == null)
			return "";

		// Text that is not well-formed is reported as an xml.parse error and gives "".
		DataSourceNative.XmlDocument document = DataSourceNative.loadDocument(momlContext, xml);
		if (document == null)
			return "";

		try {
			return orEmpty(evaluateString(document.handle, null, 0, xpath));
		} finally {
			// This call holds the only use, so the release frees the parsed text.
			document.release();
		}
	}
}
