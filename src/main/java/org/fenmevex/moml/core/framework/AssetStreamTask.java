/*
 * Wraps one resource lookup as a ResultProvider, so the path is fixed at construction and the
 * manager is only asked when get is called.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.ResourceManager;

/**
 * Opens a resource that is not a local file (embed:, http:, ...) through the resource manager;
 * File runs it off the main thread, since the resource may have to be downloaded. Gives the
 * stream, or null when the resource cannot be had.
 */
public final class AssetStreamTask implements ResultProvider {
	private final ResourceManager resourceManager;
	private final String path;

	public AssetStreamTask(ResourceManager resourceManager, String path) {
		this.resourceManager = resourceManager;
		this.path = path;
	}

	@Override
	public Object get() {
		// Whatever the manager returns, stream or null, goes back unchanged to the caller of get.
		return resourceManager.getResource(path);
	}
}
