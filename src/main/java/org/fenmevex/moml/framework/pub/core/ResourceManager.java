/*
 * Public face of ResourceManager2, exposing asset file descriptors, resource streams and the
 * temporary download directory from the resource version info.
 */
package org.fenmevex.moml.framework.pub.core;

import android.content.res.AssetFileDescriptor;

import java.io.InputStream;

import org.fenmevex.moml.core.framework.ResourceManager2;

public class ResourceManager extends ResourceManager2 {

	public ResourceManager(MOMLContext momlContext) {
		super(momlContext);
	}

	public String getInternetTempDir()
	{
		return getResVersionInfo().getTempDir();
	}
	
	public AssetFileDescriptor getResourceAssetFileDescriptor(String path) {
		return super.getFDFromAssets(path);
	}
	
	public InputStream getResourceInputStream(String path) {
		return super.getResource(path);
	}
}
