/*
 * Keeps a reference-counted registry of parsed XML document handles that DATASOURCE items and
 * control bindings share, all behind one lock that XpathNative and XmlProcessingNative also take.
 * Items are registered first by addDataSourceItem and filled in later by loadDataSourceItem, so
 * addDataSource can share an item's document only after that load has finished. Each retain is
 * matched by one release when an item is replaced, a manager is removed or a binding is dropped,
 * so the native handle is freed exactly once. Cursors point at binding objects and are dropped
 * together with them, so no xpath call can reach a released document.
 */
package org.fenmevex.moml.framework.pub.datasource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.fenmevex.moml.core.framework.MOMLError;
import org.fenmevex.moml.core.framework.PathResolver;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The data sources of all MOML contexts. Two kinds are kept, each per context id:
 * <ul>
 * <li>items: the DATASOURCE elements of a document, grouped by the id of the document's
 * DataSourceManager. An item is registered with its src and loaded later
 * (loadDataSourceItem, on the loader thread);</li>
 * <li>bindings: the data source of a control (its dataSource attribute), under the id the
 * control got. A binding is an XML document - an item's, an inline one, or one loaded from a
 * resource path - and its rows: the nodes its xpath selects (the xpath after the item id in
 * the path, then the control's dataList).</li>
 * </ul>
 * The XML itself is parsed and held by libjni-moml-libxml (libxml2); this class keeps the
 * handles of the parsed documents. A document shared by an item and bindings is freed when the
 * last of them is removed. XpathNative evaluates xpath expressions on these documents.
 */
public class DataSourceNative {

	static {
		try {
			System.loadLibrary("jni-moml-libxml");
		} catch (UnsatisfiedLinkError e) {
			// MomlEngine loads it as well; a native call fails later if it is really missing.
			e.printStackTrace();
		}
	}

	/** A parsed document and how many items and bindings use it. */
	static final class XmlDocument {
		/**
		 * Native handle from parseDocument; set to 0 after it is freed, and the lookups in
		 * XpathNative and XmlProcessingNative then treat the document as absent.
		 */
		long handle;
		/**
		 * Starts at 1 for whoever created the document, which owns that first use; retain adds a
		 * user and release removes one.
		 */
		int users = 1;

		XmlDocument(long handle) {
			this.handle = handle;
		}

		XmlDocument retain() {
			users++;
			return this;
		}

		void release() {
			// Example: an item and two bindings share a document, so users is 3; the first two
			// releases only count down, and the third frees the handle.
			if (--users == 0 && handle != 0) {
				freeDocument(handle);
				handle = 0;
			}
		}
	}

	/** A DATASOURCE element: src resolved against docPath; agent is the xpath of its top node. */
	static final class Item {
		String docPath;
		String src;
		/**
		 * Passed to the native calls as the context path of the Ex calls in XpathNative; null
		 * makes the document node the context.
		 */
		String agent;
		/**
		 * Null until loadDataSourceItem has parsed src, null when that parse failed, and null
		 * again after removeDataSourceManager.
		 */
		XmlDocument document;
	}

	/** A control's data source: a document (null when it could not be loaded) and its rows. */
	static final class Binding {
		XmlDocument document;
		/**
		 * Result of rowsXpath, used as the context path, and the cursor's position picks one node
		 * from it.
		 */
		String rows;
	}

	/** Guards every map below and the native calls on the documents they hold. */
	static final Object registry = new Object();

	/** contextId + "\n" + managerId -> (item id -> Item) */
	private static final HashMap managers = new HashMap();

	/** contextId + "\n" + data source id -> Binding */
	private static final HashMap bindings = new HashMap();

	/** The row of a binding that xpath calls of a context work on. */
	static final class Cursor {
		Binding binding;
		/**
		 * Index from 0 into the nodes that rows selects; it is not checked against
		 * dataSourceItemNodeSize, and an index past the end makes the native calls find no context
		 * node.
		 */
		int position;
	}

	/** contextId -> Cursor, set by XpathNative.xpathSaveDataSource */
	static final HashMap cursors = new HashMap();

	/**
	 * Joins with a newline, so the same id in two contexts gives two keys: context "c1" and id
	 * "list" give "c1\nlist".
	 */
	private static String key(String contextId, String id) {
		return contextId + "\n" + id;
	}

	/**
	 * Parses XML bytes; the encoding given overrides the document's own declaration (null lets
	 * the document tell). Returns the document handle, or 0 when it is not well-formed XML.
	 */
	static native long parseDocument(byte[] data, String encoding);

	/**
	 * Called only from XmlDocument.release, once, when the last user goes away.
	 */
	static native void freeDocument(long document);

	/**
	 * Loads and parses the XML of a resolved path or of inline XML. Missing resources are
	 * reported by the resource manager, XML that does not parse as "xml.parse"; both give null.
	 */
	static XmlDocument loadDocument(MOMLContext momlContext, String path) {
		// A null or empty path gives null and reports no error.
		if (MOMLMisc.isEmpty(path))
			return null;

		byte[] data = null;
		String encoding = null;
		try {
			// Text starting with '<' is inline XML, not a path; it is encoded as UTF-8 and that
			// encoding is passed on, so a different declaration inside the text cannot change how
			// the bytes are read.
			if (path.startsWith("<")) {
				data = path.getBytes("UTF-8");
				encoding = "UTF-8";
			} else {
				// A missing resource returns null here without an xml.parse error.
				InputStream is = momlContext.getResFileManager().getResource(path);
				if (is == null)
					return null;
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					// Reads 8192-byte chunks until read returns -1; encoding stays null, so the
					// document's own declaration decides.
					while ((n = is.read(buffer)) >= 0)
						bos.write(buffer, 0, n);
					data = bos.toByteArray();
				} finally {
					// Runs in finally, so the stream is closed even when a read throws.
					is.close();
				}
			}
		} catch (IOException e) {
			// A read failure gives null; it is only printed and not reported to the error manager.
			e.printStackTrace();
			return null;
		}

		long handle = parseDocument(data, encoding);
		if (handle == 0) {
			// The error detail is the resource path, or the marker "(inline XML)" in place of the
			// whole XML text.
			momlContext.getErrorManager().reportError(new MOMLError("xml.parse", path.startsWith("<") ? "(inline XML)" : path));
			return null;
		}
		// The caller owns this single use and must release it or hand it to an item or a binding.
		return new XmlDocument(handle);
	}

	/**
	 * The row xpath of a binding: the xpath given after the item id, then the dataList below it.
	 * An absolute dataList stands alone; with neither, the row is the document element.
	 */
	private static String rowsXpath(String base, String nodeName) {
		boolean hasBase = MOMLMisc.isNotEmpty(base);
		boolean hasNode = MOMLMisc.isNotEmpty(nodeName);

		if (hasNode && (nodeName.startsWith("/") || !hasBase))
			return nodeName;
		if (hasBase && hasNode)
			return "/" + base + "/" + nodeName;
		if (hasBase)
			return "/" + base;
		return "/*";
	}

	private static void dropBinding(String contextId, String bindingKey) {
		// The caller holds registry, as every caller here does; removing from the map first means
		// no lookup can find the binding while its document is being released.
		Binding old = (Binding) bindings.remove(bindingKey);
		if (old == null)
			return;

		Cursor cursor = (Cursor) cursors.get(contextId);
		// A cursor on the dropped binding is removed too, so later xpath calls see no current row
		// instead of a released document.
		if (cursor != null && cursor.binding == old)
			cursors.remove(contextId);
		if (old.document != null)
			old.document.release();
	}

	/**
	 * Registers the data source of a control under momlId, replacing one registered before.
	 * combinePath is xmlPath resolved by PathResolver; an item it names must be loaded already.
	 * Other documents are loaded here.
	 */
	public static void addDataSource(String contextId, MOMLContext momlContext, String momlId, String docPath,
			String xmlPath, String nodeName, String combinePath) {
		// A combinePath that is not empty wins; only without one is xmlPath resolved against
		// docPath here.
		String path = MOMLMisc.isNotEmpty(combinePath) ? combinePath : MOMLMisc.resolvePath(docPath, xmlPath);

		Binding binding = new Binding();
		String base = null;

		// Example: a path whose rest after the prefix is "mgr/items/LIST/ITEM" gives managerId
		// "mgr", itemId "items" and base "LIST/ITEM"; a rest of just "mgr" gives itemId "", which
		// matches no item.
		if (path != null && path.startsWith(PathResolver.DATASOURCE_PREFIX)) {
			// datasource:<manager id>/<item id>[/<xpath>]
			String rest = path.substring(PathResolver.DATASOURCE_PREFIX.length());
			int slash = rest.indexOf('/');
			String managerId = slash >= 0 ? rest.substring(0, slash) : rest;
			String itemId = slash >= 0 ? rest.substring(slash + 1) : "";
			slash = itemId.indexOf('/');
			if (slash >= 0) {
				base = itemId.substring(slash + 1);
				itemId = itemId.substring(0, slash);
			}

			// An item that is unknown or not loaded yet leaves the binding with a null document; a
			// later loadDataSourceItem sets only item.document, so this binding keeps that null.
			synchronized (registry) {
				Item item = findItem(contextId, managerId, itemId);
				if (item != null && item.document != null)
					binding.document = item.document.retain();
			}
		} else {
			// Loaded outside the lock, because reading a resource can be slow; the binding takes
			// the single use of the new document.
			binding.document = loadDocument(momlContext, path);
		}
		binding.rows = rowsXpath(base, nodeName);

		synchronized (registry) {
			String bindingKey = key(contextId, momlId);
			// Dropping the old binding and inserting the new one happen in one locked step, so no
			// xpath call sees the id missing in between.
			dropBinding(contextId, bindingKey);
			bindings.put(bindingKey, binding);
		}
	}

	/**
	 * The number of rows of the control data source key; 0 when it has none or is unknown.
	 */
	public static int dataSourceItemNodeSize(String contextId, String key) {
		synchronized (registry) {
			Binding binding = (Binding) bindings.get(key(contextId, key));
			if (binding == null || binding.document == null)
				return 0;

			// A null context makes the rows xpath start from the document node; the -1 the native
			// returns for an invalid expression is clamped to 0.
			int count = XpathNative.countNodes(binding.document.handle, null, 0, binding.rows);
			return count > 0 ? count : 0;
		}
	}

	public static void removeDataSource(String contextId, String momlId) {
		synchronized (registry) {
			dropBinding(contextId, key(contextId, momlId));
		}
	}

	/**
	 * No locking of its own: callers must already hold registry.
	 */
	static Binding findBinding(String contextId, String momlId) {
		return (Binding) bindings.get(key(contextId, momlId));
	}

	/**
	 * Also needs registry held by the caller; an unknown manager or item gives null.
	 */
	static Item findItem(String contextId, String managerId, String itemId) {
		HashMap items = (HashMap) managers.get(key(contextId, managerId));
		return items != null ? (Item) items.get(itemId) : null;
	}

	public void addDataSourceManager(String contextId, String managerId) {
		synchronized (registry) {
			String managerKey = key(contextId, managerId);
			// A manager that is already registered keeps its items.
			if (!managers.containsKey(managerKey))
				managers.put(managerKey, new HashMap());
		}
	}

	/**
	 * Registers a DATASOURCE item (not loaded yet) of the manager; an item with the same id is
	 * replaced. nodeValue is its evaluated src, docPath the folder it is resolved against, agent
	 * the xpath of the node its xpath expressions start from.
	 */
	public void addDataSourceItem(String contextId, MOMLContext momlContext, String ownerManagerId, String momlItemId,
			String docPath, String nodeValue, String agent) {
		Item item = new Item();
		item.docPath = docPath;
		item.src = nodeValue;
		item.agent = agent;

		synchronized (registry) {
			String managerKey = key(contextId, ownerManagerId);
			HashMap items = (HashMap) managers.get(managerKey);
			// An item for a manager that was never added creates the manager's map, so
			// addDataSourceManager is not required first.
			if (items == null) {
				items = new HashMap();
				managers.put(managerKey, items);
			}

			// The replaced item releases its use of its document; bindings that retained that
			// document keep it alive.
			Item old = (Item) items.put(momlItemId, item);
			if (old != null && old.document != null)
				old.document.release();
		}
	}

	/**
	 * Loads the XML of a registered item. The download runs without holding the registry, so
	 * other data sources stay usable meanwhile.
	 */
	public void loadDataSourceItem(String contextId, MOMLContext context, String ownerManagerId, String itemId,
			String docPath) {
		Item item;
		synchronized (registry) {
			// Only the lookup is locked; the item object is kept so its identity can be checked
			// again after loading.
			item = findItem(contextId, ownerManagerId, itemId);
		}
		if (item == null || MOMLMisc.isEmpty(item.src))
			return;

		String path = item.src;
		// Inline XML is used as it is; a path is resolved against the docPath given, or else the
		// item's own docPath, and then mapped by calculateResPath.
		if (!path.startsWith("<")) {
			path = MOMLMisc.resolvePath(docPath != null ? docPath : item.docPath, path);
			path = context.getResFileManager().calculateResPath(path);
		}

		XmlDocument document = loadDocument(context, path);

		synchronized (registry) {
			// The item may have been replaced or its manager removed while loading.
			if (findItem(contextId, ownerManagerId, itemId) == item) {
				if (item.document != null)
					item.document.release();
				item.document = document;
			} else if (document != null) {
				// A stale load is thrown away; its only use is this one, so the handle is freed.
				document.release();
			}
		}
	}

	/**
	 * Removes the manager's items; documents still bound to controls stay until those go.
	 */
	public void removeDataSourceManager(String contextId, String managerId) {
		synchronized (registry) {
			HashMap items = (HashMap) managers.remove(key(contextId, managerId));
			if (items == null)
				return;

			// The manager's map is already out of managers, so nothing can add to it while its
			// items are released.
			ArrayList list = new ArrayList(items.values());
			for (Iterator it = list.iterator(); it.hasNext();) {
				Item item = (Item) it.next();
				if (item.document != null) {
					item.document.release();
					// Cleared so the item no longer refers to a document whose use it has given
					// up.
					item.document = null;
				}
			}
		}
	}
}
