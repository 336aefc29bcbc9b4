/*
 * Captures the arguments of one cacheStream call on a ResourceManager2 so the call can be made
 * later, from whichever thread calls get.
 */
package org.fenmevex.moml.core.framework;

/**
 * Adapter that lets runOffMainThread download and cache a resource through the owning manager off
 * the UI thread; the value is the stream cacheStream returns.
 */
final class CachedStreamTask implements ResultProvider
{
    private final ResourceManager2 owner;
    private final String reqPath;
    private final String subDir;
    private final String id;
    
    CachedStreamTask(ResourceManager2 owner, String reqPath, String subDir, String id)
    {
        this.owner = owner;
        this.reqPath = reqPath;
        this.subDir = subDir;
        this.id = id;
    }
    
    @Override
    public final Object get()
    {
        // Nothing is kept here; each get repeats the call on the owner.
        return owner.cacheStream(reqPath, subDir, id);
    }
}
