/*
 * An immutable value holder. DataSourceLoader passes momlItemId and docPath to the manager and
 * does not read nodeValue itself.
 */
package org.fenmevex.moml.core.framework;

/**
 * One DATASOURCE item of a document: its id, the document's folder and the evaluated src.
 */
public final class DataSourceItemInfo {
	public final String momlItemId;
	public final String docPath;
	public final String nodeValue;

	public DataSourceItemInfo(String momlItemId, String docPath, String nodeValue) {
		this.momlItemId = momlItemId;
		this.docPath = docPath;
		this.nodeValue = nodeValue;
	}
}
