/*
 * Works out every path the resource manager uses from the MOMLContext, at the moment it is asked.
 * Data-path folders come from the current application's data path, and cache folders come from the
 * Android cache folders of the hosting view's context. Several getters are aliases that give one
 * path under the name a caller uses. For example, the version file, the mobile version path and
 * the resource version key are all Version/version.xml. Nothing is cached, so every result follows
 * whatever application the context holds at the time of the call.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;

import java.io.File;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.object.MOMLApplication;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Where the resource manager keeps its files. Every path is worked out when asked for, from the
 * application's current data path, so a later loadAppInfos moves them all; folder paths end with
 * '/'.
 *
 * <pre>
 * [data path]/                      application root: managed resources by key, "storage:"
 * [data path]/Version/version.xml   the installed resource list (mobile list)
 * [data path]/Version/download.xml  the list last downloaded from the update url
 * [data path]/Version/server.xml    the server list as last saved
 * [data path]/Temp/                 temporary files
 * [data path]/InternetCache/        web view data (geolocation database, ...)
 * [cache]/MOML/[app]/Static/        unmanaged network resources, kept until the next start
 * [cache]/MOML/[app]/RealTime/      real-time resources (external cache when mounted)
 * </pre>
 *
 * [cache] is the Android cache folder of the package (internal root) or its external cache
 * folder (external root); both roots are emptied by ResourceManager2.deleteTempFolder.
 */
public final class ResVersionInfo
{
    /**
     * The sub-folder of the application root that holds the three resource lists.
     */
    private static final String VERSION_DIR = "Version/";
    
    private MOMLContext context;
    
    public ResVersionInfo(MOMLContext context)
    {
        this.context = context;
    }
    
    /**
     * Adds a trailing '/' when it is missing. Null or empty gives "", so paths built on it become
     * relative and start at the sub-folder name, e.g. "Temp/".
     */
    private static String withSlash(String path)
    {
        if (path == null || path.length() == 0)
            return "";
        
        return path.endsWith("/") ? path : path + "/";
    }
    
    /**
     * The folder of this application below a cache root: "MOML/" and the application's folder
     * name, e.g. "/data/.../cache/MOML/demo/".
     */
    private String appFolderBelow(File cacheRoot)
    {
        String folder = null;
        MOMLApplication app = context.getApplicationInfo();
        
        if (app != null)
            folder = app.getFolderName();
        
        // With no application, or an empty folder name, the folder is "default". Either way the
        // name goes through encodeForFileName before it becomes part of a path.
        if (MOMLMisc.isEmpty(folder))
            folder = "default";
        
        return withSlash(cacheRoot.getAbsolutePath()) + "MOML/" + MOMLMisc.encodeForFileName(folder) + "/";
    }
    
    private Context androidContext()
    {
        // Needs a MOMLView on the context; both cache folders are taken from that view's Android
        // context.
        return context.getMomlView().getContext();
    }
    
    /**
     * The application's data path, e.g. "[cache]/demo/MOML/".
     */
    public String getAppRootPath()
    {
        MOMLApplication app = context.getApplicationInfo();
        
        // With no application loaded this gives "", and then every data-path getter returns a
        // relative path such as "Version/version.xml".
        return withSlash(app != null ? app.getDataPath() : null);
    }
    
    /**
     * Managed resources are stored under the application root by their keys.
     */
    public String getResourceDir()
    {
        return getAppRootPath();
    }
    
    /**
     * The root "storage:" paths are relative to.
     */
    public String getStorageRootPath()
    {
        return getAppRootPath();
    }
    
    public String getTempFolderPath()
    {
        return getAppRootPath() + "Temp/";
    }
    
    /**
     * Folder for files the web views keep (ResourceManager.getInternetTempDir).
     */
    public String getTempDir()
    {
        return getAppRootPath() + "InternetCache/";
    }
    
    public String getInternalRootPath()
    {
        return appFolderBelow(androidContext().getCacheDir());
    }
    
    /**
     * The external cache root, or the internal root when no external storage is mounted.
     */
    public String getExternalRootPath()
    {
        File external = null;
        
        // An unmounted medium and a null getExternalCacheDir result both fall back to the internal
        // root, so the RealTime folder always has a location.
        if (FileUtil.isMediaMounted())
            external = androidContext().getExternalCacheDir();
        
        if (external == null)
            return getInternalRootPath();
        
        return appFolderBelow(external);
    }
    
    public String getStaticDirPath()
    {
        // Static files always live under the internal root, even when external storage is mounted,
        // unlike getCacheDirPath.
        return getInternalRootPath() + "Static/";
    }
    
    public String getCacheDirPath()
    {
        return getExternalRootPath() + "RealTime/";
    }
    
    /**
     * The update url of the application descriptor (UPDATEINFO), resolved against its base url by
     * the downloader.
     */
    public String getDownloadListPath()
    {
        MOMLApplication app = context.getApplicationInfo();
        
        // Gives "" when no application is loaded, never null.
        return app != null ? app.getUpdateInfoUrl() : "";
    }
    
    /**
     * The installed resource list; its existence means the application is installed.
     */
    public String getVersionInfoFilePath()
    {
        return getAppRootPath() + VERSION_DIR + "version.xml";
    }
    
    /**
     * The list parsed into the mobile list (task 0).
     */
    public String getVersionFile()
    {
        return getVersionInfoFilePath();
    }
    
    /**
     * Where the mobile list is saved, so the next start reads it back as the version file.
     */
    public String getMobileVersionPath()
    {
        return getVersionInfoFilePath();
    }
    
    /**
     * Where the downloader writes the list it fetched from the update url.
     */
    public String getMobileListPath()
    {
        return getAppRootPath() + VERSION_DIR + "download.xml";
    }
    
    /**
     * The freshly downloaded list, parsed into the server list (task 1).
     */
    public String getUpdateVersionFile()
    {
        return getMobileListPath();
    }
    
    public String getServerVersionPath()
    {
        return getAppRootPath() + VERSION_DIR + "server.xml";
    }
    
    /**
     * The key VersionInfoWriter reports with its result for the version file: the handlers act
     * only once the mobile list is read.
     */
    public Object getResVersionKey()
    {
        // The key is the version file path string itself, so it changes whenever the application's
        // data path does.
        return getVersionFile();
    }
}
