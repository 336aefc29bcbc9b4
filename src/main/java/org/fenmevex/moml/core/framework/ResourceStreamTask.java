/*
 * Adapts ResourceDownloader.openStream to ResultProvider, so runOffMainThread can open a URL
 * stream off the main UI thread and return it through get().
 */
package org.fenmevex.moml.core.framework;

import java.io.InputStream;

final class ResourceStreamTask implements ResultProvider
{
    private final String path;
    private ResourceDownloader owner;
    
    ResourceStreamTask(ResourceDownloader owner, String path)
    {
        this.owner = owner;
        this.path = path;
    }
    
    private InputStream openStream()
    {
        return owner.openStream(this.path);
    }
    
    @Override
    public final Object get()
    {
        return openStream();
    }
}
