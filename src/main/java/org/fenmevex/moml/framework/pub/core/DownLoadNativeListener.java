/*
 * One callback that takes both the container and its manager, so an implementer needs no other
 * state to draw. It must accept a null manager.
 */
package org.fenmevex.moml.framework.pub.core;

import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/**
 * Told when a parsed document's data sources are loaded, so its container can be drawn. The
 * manager is null when the document declares no data source.
 */
public interface DownLoadNativeListener {
	void downloadedDataSourcesNative(MOMLUIContainer container, DataSourceManager dataSourceManager);
}
