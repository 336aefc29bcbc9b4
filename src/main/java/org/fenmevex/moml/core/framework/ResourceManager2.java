/*
 * Resolves resource requests to InputStreams and runs the resource install and update flow for one
 * MOMLContext. getResource chooses a source by path type: HTTP(S) through the version manager, a
 * static or real-time cache, or a direct download; embedded assets with a fallback manager;
 * storage: paths on the file system; or inline markup. The install and start paths delete
 * temporary folders, fetch the version list with a ResourceDownloader2, and hand control to
 * InstallHandler or StartHandler. Those handlers drive the later steps through resVersionManager
 * and updateHandler, and they share the updating flag and listener held here.
 */
package org.fenmevex.moml.core.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenmevex.moml.framework.pub.core.MOMLAndroid;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class ResourceManager2
{
	ResVersionInfo resVersionInfo;
	
    ResourceUpdateManager	resVersionManager;
    
    private ResourceUpdateThread		updateThread;
    
	private FileUtil                    fileUtil;
	private MOMLContext 				context;
	
	private boolean						appInfoReady = false;
	private Context						appContext;
	private ResFallbackManager			fallbackManager = null;
	
	/**
	 * If reading the package version fails, fallbackManager stays null, and loadAsset and
	 * getFDFromAssets then skip the fallback.
	 */
	public ResourceManager2(MOMLContext context)
	{
		this.context = context;
        this.resVersionInfo = new ResVersionInfo(context);
        this.fileUtil = new FileUtil();
        
        this.resVersionManager = new ResourceUpdateManager(context);
        
        try
        {
        	
        	appContext = context.getMomlView().getContext();
        	String packageName = appContext.getPackageName();
        	int appVer = appContext.getPackageManager().getPackageInfo( packageName, 0 ).versionCode;
        	
        	// The app's versionCode is passed as both version arguments.
        	fallbackManager = ActionHistoryManager.createFallbackManager(appContext, appVer, appVer);
        }
        catch (Exception e)
        {
        }
	}

	/**
	 * Downloads into a temporary name that carries the thread id and then renames it, so threads
	 * fetching the same id do not write one file at once. For example, subDir "cache/", id "a" on
	 * thread 12 writes "cache/a12" and renames it to "cache/a". If the rename fails, the temporary
	 * file is deleted and whatever is at the final name is read. If the stream is null or the
	 * write fails, the downloader's stream is returned as it is.
	 */
	final InputStream cacheStream(String reqUrl, String subDir, String id)
	{
        InputStream is = new ResourceDownloader(context).fetchStream(reqUrl);
        
        long threadId = Thread.currentThread().getId();
        
        String srcFileName = new StringBuilder(String.valueOf(subDir)).append(id).toString();
        String tmpFilename = new StringBuilder(String.valueOf(subDir)).append(id).append(threadId).toString();
        
        if (is != null && FileUtil.writeStream(tmpFilename, is))
        {
            File tmpFile = new File(tmpFilename);
            tmpFile.renameTo(new File(srcFileName));
            
            if (tmpFile.exists())
                tmpFile.delete();
            
            InputStream fileIs = FileUtil.readFile(subDir, id);
            
            // the downloaded stream has been stored; close it
            try
            {
            	if (is != null)
            		is.close();
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            
            if (fileIs == null)
                return null;
            
            return fileIs;
        }
        
        return is;
	}

	  /**
	   * Every path the version manager collects goes through renewResource, which keeps only
	   * pending ones; updateHandler is the callback when nothing is pending.
	   */
	  final void renewAllResources()
	  {
	    ArrayList arrayList = new ArrayList();
	    this.resVersionManager.collectResourcePaths(arrayList);
	    renewResource(this.updateHandler, arrayList);
	  }

	boolean updating = false;
	/**
	 * Each of these handlers is created with the no-argument Handler constructor, so it is bound
	 * to the Looper of the thread that constructs this manager.
	 */
	Handler installHandler = new InstallHandler(this);
    Handler startHandler = new StartHandler(this);
    private Handler updateHandler = new UpdateHandler(this);
	
    private DialogInterface.OnClickListener installDialogListener = new InstallDialogListener(this);
    private DialogInterface.OnClickListener updateDialogListener = new UpdateDialogListener(this);
    
    /**
     * A permit-all policy, applied briefly in isResourceExist so that closing a stream does not
     * trigger StrictMode checks.
     */
    private StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	
    /**
     * Downloads the version list at the download-list path; mode 0 is used for install and mode 1
     * for start.
     */
    private void startUpdate(int i_object, Handler handler)
	{
        String str_path =  resVersionInfo.getDownloadListPath();
        ResourceDownloader2 downloader = new ResourceDownloader2(context);
        downloader.setParams(i_object, str_path, handler);
        downloader.execute();
	}
	
	/**
	 * The same listener serves both buttons, so it must tell them apart by the button argument it
	 * receives.
	 */
	private static void showConfirmDialog(Context context, int title, int content, int ok, int cancel, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(context) 
	              .setTitle(context.getResources().getString(title)) 
	              .setMessage(context.getResources().getString(content)) 
	              .setPositiveButton(context.getResources().getString(ok), listener) 
	              .setNegativeButton(context.getResources().getString(cancel), listener) 
	              .show();
	};
    
    /**
     * "all" matches every path, "qMark" matches paths containing '?', and "xml" matches paths
     * ending in ".xml"; any other setting matches nothing. For example, "a.xml?v=1" matches under
     * "qMark" but not under "xml".
     */
    private boolean isRealTimeType(String reqPath)
    {
    	String realTimeType = context.getApplicationInfo().getRealTimeType();
    	
    	return ("all".equals(realTimeType) || ("qMark".equals(realTimeType) && reqPath.contains("?")) || ("xml".equals(realTimeType) && reqPath.endsWith(".xml")));
    }
    
    /**
     * Destroyed contexts and the given context itself are skipped; any other live context with an
     * equal data path makes deleteTempFolder leave the shared folders alone.
     */
    private static boolean hasOtherContextWithSameDataPath(MOMLContext otherThan)
	{
		ArrayList contexts = MOMLContextManager.getInstance().getMomlContextList();
		final int contextCount = contexts.size();
		String dataPath = otherThan.getApplicationInfo().getDataPath();		
		
		for (int index = 0; index < contextCount; index++)
		{
			MOMLContext context2 = (MOMLContext)contexts.get(index);
			
			if (context2 == otherThan)
				continue;
			
			if (MOMLContextManager.getInstance().isDestroyedContext(context2))
				continue;
			
			if (context2.getApplicationInfo().getDataPath().equals(dataPath))
				return true;
		}
		
		return false;
	}
    
    /**
     * A successful asset open returns at once. If it throws or yields null, the finally block
     * tries the fallback manager, and any error there leaves null.
     */
    private InputStream loadAsset(String reqPath)
    {
    	InputStream is = null;
    	try
    	{
    	    is = context.getMomlView().getContext().getResources().getAssets().open(reqPath);
    	    
    	    if (is != null)
    	    	return is;
    	}
    	catch (Exception e)
    	{
    	}
    	finally
    	{
    		try
    		{
    			if (is == null && fallbackManager != null)
    				is = fallbackManager.open(reqPath);
    		}
    		catch (Exception e)
    		{
    		}
    	}
    	
    	return is;
    }
    
    /**
     * Like fetchStream, this offloads the work through CachedStreamTask when called on the main UI
     * thread.
     */
    private InputStream loadCached(String reqPath, String subDir, String id)
    {
        InputStream is = null;
        
        if (Thread.currentThread() == context.mainUIThread)
            is = (InputStream)MOMLMisc.runOffMainThread( new CachedStreamTask(this, reqPath, subDir, id));
        else
            is = cacheStream(reqPath, subDir, id);
        
        return is;
    }
    
    /**
     * The stream is wrapped together with its path; on failure, such as a missing file, the trace
     * is printed and null is returned.
     */
    private static InputStream openFileStream(String absolutePath)
    {
    	InputStream is = null;
    	try
    	{
    		FileInputStream fileStream = new FileInputStream(absolutePath);
    		is = fileStream;
    		is = new FileStreamWrapper(absolutePath, fileStream);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return is;
    }
    
    /**
     * Real-time paths are downloaded again on every call into the cache directory. The file name
     * is prefixed with the thread name so concurrent threads do not share a file. Other paths are
     * read from the static directory when present, and otherwise downloaded and kept there for
     * later calls.
     */
    private InputStream loadResource(String reqPath)
    {
    	InputStream is = null;
    	
        if (isRealTimeType(reqPath))
        {
            // load from cache
            String subDir =  context.getResFileManager().getResVersionInfo().getCacheDirPath();
            String file = new StringBuilder(Thread.currentThread().getName()).append(MOMLMisc.encodeForFileName(reqPath)).toString();
            is = loadCached(reqPath, subDir, file);
        }
        else
        {
            // read resource form file system
            String subDir = this.context.getResFileManager().getResVersionInfo().getStaticDirPath();
            String file = MOMLMisc.encodeForFileName(reqPath);                  
            
            if (FileUtil.exists(new StringBuilder(String.valueOf(subDir)).append(file).toString()))
            {
                is = FileUtil.readFile(subDir, file);
            }
            
            // not stored yet: get data from server
            if (is == null)
                is = loadCached(reqPath, subDir, file);
        }
        
        return is;
    	
    }
    
    
    /**
     * Downloads every collected path in mode 4, regardless of pending state. The progress
     * activity, if present, has its maximum set to that count before results arrive at
     * updateHandler.
     */
    public void allResourceUpdate()
	{
		ArrayList arrayList = new ArrayList();
	    this.resVersionManager.collectResourcePaths(arrayList);
	    
	    ProgressActivity completeData = (ProgressActivity) ProgressActivity.getActivity();
	    
	    if (completeData != null)
	    {
	    	completeData.setMax(arrayList.size());
	    }
	    
	    ResourceDownloader2 downloader = new ResourceDownloader2(this.context, 4, arrayList, this.updateHandler);// calback updateHandler
	    
	    downloader.execute();
	}
    
    public void allUpdateDialog()
	{
    	Context context = this.context.getMomlView().getContext();
    	
        showConfirmDialog(
                		context,
                		MOMLAndroid.getStringResourceId(context, "title_all_update"), 
                        MOMLAndroid.getStringResourceId(context, "notice_all_update"), 
                        MOMLAndroid.getStringResourceId(context, "yes"), 
                        MOMLAndroid.getStringResourceId(context, "no"), 
                        this.installDialogListener);
	}
	
    public String calculateResPath(String path)
    {
    	String result = path;
    	
    	// Only base-URL paths change. They are resolved against the app's base URL and normalized
    	// only when the result contains "..". Every other path is returned unchanged.
    	if (MOMLMisc.isPathType(PathType.BASEURL, path))
    	{
    		result = MOMLMisc.resolveUrl(context.getApplicationInfo().getBaseUrl(), path);
		    
		    if (result.indexOf("..") >= 0)
		    	result = MOMLMisc.normalizePath(result);
    	}    	
    	
    	return result;
    }
    
	public void confirmAllUpdateDialog()
	{
		Context context = this.context.getMomlView().getContext();
		
    	showConfirmDialog(
    				context,
    				MOMLAndroid.getStringResourceId(context, "title_confirm_all_update"),
    				MOMLAndroid.getStringResourceId(context, "notice_confirm_all_update"),
    				MOMLAndroid.getStringResourceId(context, "yes"),
    				MOMLAndroid.getStringResourceId(context, "no"),
    				this.updateDialogListener);
	}
	
	public String convertAbsolutePathToStoragePath(String absolutePath)
	{
		if (absolutePath == null || absolutePath.length() == 0)
			return absolutePath;
		
		String absPath = absolutePath;
		
		if (absPath.toString().toLowerCase(Locale.US).startsWith("file://"))
	    {
			URI uri = URI.create(absPath.toString());
			File file = new File(uri);		        
	    	absPath = file.getAbsolutePath();
	    }
		
		if (absPath.indexOf(':') >= 0)
			return absPath;
		
		String osRootPath = context.getResFileManager().getResVersionInfo().getStorageRootPath();
		
		if (absPath.indexOf(osRootPath) != -1)
		{
			return "storage:" + absPath.substring(osRootPath.length());
		}
		else
		{
			return "storage:" + absPath;
		}
	}
	
	/**
	 * Returns "" for non-storage paths. $[...]$ placeholders become XXX first. Text after the
	 * first ':' is returned as is when it starts with "/", and otherwise the storage root is
	 * prepended. For example, "storage:img/a.png" becomes root + "img/a.png", while
	 * "storage:/sdcard/a" stays "/sdcard/a".
	 */
	public String convertStoragePathToAbolutePath(String storagePath)
    {
    	String result = "";
    	if (MOMLMisc.isPathType(PathType.STORAGE, storagePath))
    	{
    		storagePath = maskPlaceholders(storagePath);
    		
	    	int index = storagePath.indexOf(':');	    	
	    	if (index != -1)
	    	{
	    		result = storagePath.substring(index + 1);
	    		if (result.startsWith("/"))
	    		{
	    			return result;
	    		}
	    	}
	    	else
	    	{
	    		result = storagePath;
	    	}
	    	
	    	result = new StringBuilder(String.valueOf(context.getResFileManager().getResVersionInfo().getStorageRootPath())).append(result).toString();
    	}
    	
    	return result;
    }
	
	/**
	 * Each call replaces the thread kept in updateThread with the one just created.
	 */
	public ResourceUpdateThread createResUpdateThread(int mode)
	{
		updateThread = new ResourceUpdateThread(this, mode);
		return updateThread;
	}
	public ResourceUpdateThread createResUpdateThread(int mode, Handler handler, ArrayList paths)
	{
		updateThread = new ResourceUpdateThread(this, mode, handler, paths);
		return updateThread;
	}
	
    /**
     * Nothing is deleted while another live context uses the same data path, because those folders
     * would be shared with it.
     */
    public void deleteTempFolder()//온라인 시작시
	{
		if (hasOtherContextWithSameDataPath(context))
			return;
		
		FileUtil.deleteDir(resVersionInfo.getTempFolderPath());
		FileUtil.deleteDir(new StringBuilder(String.valueOf(resVersionInfo.getAppRootPath())).append("ImageCache/").toString());
    	FileUtil.deleteDir(new StringBuilder(String.valueOf(resVersionInfo.getAppRootPath())).append("InternetCache/").toString());
    	FileUtil.deleteDir(new StringBuilder(String.valueOf(resVersionInfo.getAppRootPath())).append("RealTime/").toString());
    	FileUtil.deleteDir(new StringBuilder(String.valueOf(resVersionInfo.getAppRootPath())).append("Static/").toString());
		FileUtil.deleteDir(resVersionInfo.getExternalRootPath());
		FileUtil.deleteDir(resVersionInfo.getInternalRootPath());
		FileUtil.deleteDir(resVersionInfo.getStaticDirPath());
		FileUtil.deleteDir(resVersionInfo.getCacheDirPath());
		FileUtil.deleteDir(Environment.getExternalStorageDirectory() + "/temp/");
	}
    
    public boolean existsDir(String path)
    {
    	return fileUtil.existsDir(path);
    }
    
    public boolean existsMediaMounted()
    {
    	return FileUtil.isMediaMounted();
    }
    
    public AssetFileDescriptor getFDFromAssets(String reqPath)
    {
    	AssetFileDescriptor afd = null;
    	
		try
		{
		    afd = context.getMomlView().getContext().getResources().getAssets().openFd(reqPath);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (afd == null && fallbackManager != null)
				afd = fallbackManager.openFd(reqPath);
		}
		
        return afd;
    }
	
    public ResVersionInfo getResVersionInfo()
    {
        return this.resVersionInfo;
    }
	
    public ResourceUpdateManager getResVersionManager()
    {        
        return this.resVersionManager;        
    }
	
    public InputStream getResource(String reqPath)
    {
        return getResource(reqPath, true);
    }	
    
	/**
	 * Requests to HTTP(S) use the version manager and then loadResource only after
	 * setIsAppInfoReady(true) and with useCache; otherwise they are downloaded directly. A path
	 * starting with "<" is treated as inline content and returned as its UTF-8 bytes. A null
	 * result is reported as "res.fileNotFound" unless errors are suppressed.
	 */
	public InputStream getResource(String reqPath, boolean useCache)
    {
    	InputStream res = null;
        
        if (MOMLMisc.isPathType(PathType.BASEURL, reqPath))
        {
        	reqPath = MOMLMisc.resolveUrl(context.getApplicationInfo().getBaseUrl(),reqPath);                
        }
        
        try
        {
            if (MOMLMisc.isPathType(PathType.HTTP, reqPath) || MOMLMisc.isPathType(PathType.HTTPS, reqPath))
            {
            	if (appInfoReady && useCache)
            	{
	                res = this.resVersionManager.openResource(reqPath);
	                
	            	if (res == null)
	                    res = loadResource(reqPath);
            	}
            	else
            	{
            		res = new ResourceDownloader(context).fetchStream(reqPath);
            	}
            }
            else if (MOMLMisc.isPathType(PathType.EMBED, reqPath)) // res://
            {
                // Everything through the first '/' is dropped, or through the first ':' when there
                // is no slash, before the asset lookup.
                int index = reqPath.indexOf("/");
                
                if (-1 == index)
                	index = reqPath.indexOf(':');	                
                
                if (-1 != index)
                	reqPath = reqPath.substring(index + 1);
                
                res = loadAsset(reqPath);
            }
            else if (MOMLMisc.isPathType(PathType.STORAGE, reqPath)) // storage:
            {
            	String path = context.getResFileManager().convertStoragePathToAbolutePath(reqPath);
            	res = openFileStream(path);
            }
            else if (reqPath.startsWith("<"))
            {
                byte[] data = reqPath.getBytes("UTF-8");
                res = new ByteArrayInputStream(data);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if (res == null)
        {
			MOMLError msg = new MOMLError("res.fileNotFound", reqPath);
			context.getErrorManager().reportError(msg);
        }
        
    	return res;
    }
	
    /**
     * The path returned by getResourcePath is discarded; the caller depends on the handler for the
     * outcome.
     */
    public void getResource(Handler resMgrHandler, String reqPath)
    {
    	getResourcePath(resMgrHandler, reqPath);
    }
	
    public String getResourcePath(Handler resMgrHandler, String reqPath)
    {
    	return this.resVersionManager.loadResource(resMgrHandler, reqPath);
    }
    
    public String getResourcePath(String reqPath)
    {
    	return this.resVersionManager.loadResource(null, reqPath);
    }    
    
    public void getResources(Handler resMgrHandler, ArrayList paths)
    {
    	multiResourceUpdate(resMgrHandler, paths);
    }
    
    /**
     * Returns true when the version info file exists and the start task has begun; otherwise it
     * runs a fresh install and returns false.
     */
    public boolean initMOMLResFileManager()
    {
        if (FileUtil.exists(this.resVersionInfo.getVersionInfoFilePath()))// version info file already exists
        {
            resVersionManager.startTask(startHandler, 0);
            return true;
        }
        else
        {
        	installApplication();
        }
        return false;
    }
    
    public void installApplication()
    {
    	deleteTempFolder();
        startUpdate(0, this.installHandler);
    }

    /**
     * Non-HTTP paths never need a download. An unknown real-time path always does, and an unknown
     * static path does only when its file is missing under the internal root's "Static/". A known
     * path needs one only when resolvePath gives a file that does not yet exist.
     */
    public boolean isNetworkDownloadNeeded(String reqPath)
    {
        boolean ret = true;
        
        if (MOMLMisc.isPathType(PathType.BASEURL, reqPath))
        {
        	reqPath = MOMLMisc.resolveUrl(context.getApplicationInfo().getBaseUrl(), reqPath);
        }
        
        if (MOMLMisc.isPathType(PathType.HTTP, reqPath) || MOMLMisc.isPathType(PathType.HTTPS, reqPath))
        {
        	if (!resVersionManager.hasResource(reqPath))
        	{
        		ret = isRealTimeType(reqPath);
        		
        		if (!ret)
        		{
	        	   String staticPath = new StringBuilder(String.valueOf(context.getResFileManager().getResVersionInfo().getInternalRootPath())).append("Static/").toString();
	        	   String file = MOMLMisc.encodeForFileName(reqPath);
	        	   
	        	   if (!FileUtil.exists(new StringBuilder(String.valueOf(staticPath)).append(file).toString()))
	        		   ret = true;
        		}
        	}
        	else
        	{
	        	String filePath = this.resVersionManager.resolvePath(reqPath);
	        	
	        	if (filePath == null || FileUtil.exists(filePath))
	        		ret = false;
        	}
        }
        else
        {
        	ret = false;
        }
        
        return ret;
    }
    
    public boolean isRealTimeResouce(String reqPath)
    {
		boolean result = false;

		if (MOMLMisc.isPathType(PathType.BASEURL, reqPath))
		{
			reqPath = MOMLMisc.resolveUrl(context.getApplicationInfo().getBaseUrl(), reqPath);
		}

		if ((MOMLMisc.isPathType(PathType.HTTP, reqPath) || MOMLMisc.isPathType(PathType.HTTPS,
				reqPath))
				&& !resVersionManager.hasResource(reqPath)
				&& isRealTimeType(reqPath))
		{
			result = true;
		}

		return result;
	}

    
    /**
     * Error reporting is suppressed only during the lookup and then set back to its previous
     * value, so a missing resource returns false without being reported.
     */
    public boolean isResourceExist(String path)
    {
    	boolean ret = true;
    	
    	boolean ignoreErr = context.getErrorManager().setSuppressed(true);
    	InputStream is = getResource(path);
    	context.getErrorManager().setSuppressed(ignoreErr);
    	
    	if (is == null)
    	{
    		ret = false;
    	}
    	else
    	{
    		try
    		{
				// policy permit all
				StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
				StrictMode.setThreadPolicy(threadPolicy);

				is.close();
				StrictMode.setThreadPolicy(policy);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
    	
    	return ret;
    }
    
	public boolean isUpdating()
	{
		return updating;
	}
    
    public void multiResourceUpdate(Handler handler, ArrayList paths)
	{
    	ArrayList results = new ArrayList();
	    
	    // Only paths the version manager still marks as pending are downloaded, in mode 2, with
	    // results going to updateHandler; when none are pending, nothing happens.
	    for (int i = 0; i < paths.size(); i++)
	    {
	    	if (resVersionManager.isPending((String) paths.get(i)))
            {
                results.add((String)paths.get(i));
            }
	    }
	    
	    if (results.size() > 0)
	    {
	        new ResourceDownloader2(context, 2, results, updateHandler).execute();// callback updateHandler
	    }
	}
	
	// 미리 로드 받아둘 리소스가 있을때
	public void renewResource(Handler callback, ArrayList paths)
	{
		ArrayList filteredPaths = new ArrayList();
	    
	    for (int i = 0; i < paths.size(); i++)
	    {
	    	if (resVersionManager.isPending((String) paths.get(i)))
            {
                filteredPaths.add((String)paths.get(i));
            }
	    }
	    
        // When nothing is pending, the progress activity is sent 110 and the callback receives 34,
        // so the caller still gets a completion signal.
        if (filteredPaths.size() > 0)
        {
            ProgressActivity completeData = (ProgressActivity) ProgressActivity.getActivity();
            if(completeData != null)
            {
            	completeData.setMax(filteredPaths.size());
            }
            
            
            ResourceDownloader2 downloader = new ResourceDownloader2(context, 2, filteredPaths, updateHandler);
            
            downloader.execute();
        }
    	else
    	{
            ProgressActivity completeData = (ProgressActivity) ProgressActivity.getActivity();
            if(completeData != null)
            {
                ProgressActivity.getHandler().sendEmptyMessage(110);
            }
            callback.sendEmptyMessage(34);
    	}
	}
	
	public void setIsAppInfoReady(boolean ready)
	{
		appInfoReady = ready;
	}
	
	public void setIsUpdating(boolean updating)
	{
		this.updating = updating;
	}
	
	UpdateListener listener;
	
	public void setListener(UpdateListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Each non-greedy $[...]$ match is replaced by XXX. For example, "storage:$[user]$/a" becomes
	 * "storage:XXX/a". Every match is at least four characters long, so index is above zero
	 * exactly when something was replaced. Null, empty and unmatched input come back unchanged.
	 */
	private static String maskPlaceholders(String url)
	{
	     if (url != null && url.length() > 0)
	     {
	    	 int index = 0;
	    	 StringBuffer buf = null;
	    	 
	    	 // replace $[...]$ with XXX
	    	 
	    	 Pattern pattern = Pattern.compile("\\$\\[.*?\\]\\$"); // regular expression
	    	 Matcher matcher = pattern.matcher(url);
	    	 
    		 buf = new StringBuffer();
	    	 
	    	 while (matcher.find())
	    	 {
	    		 int groupStart = matcher.start();
	    		 int groupEnd = matcher.end();
	    		 
	    		 buf.append(url.substring(index, groupStart));
	    		 buf.append("XXX");
	    		 
	    		 index = groupEnd;
	    	 }
	    	 
	    	 // new path
	    	 
	    	 if (index > 0)
	    	 {
		         if (url.length() != index)
		        	 buf.append(url.substring(index));
		         
		         url = buf.toString();
	    	 }
	     }
	     
	     return url;
	}
	
	public void startApplication()
	{
		deleteTempFolder();
		startUpdate(1, this.startHandler);
	}

	public void startMOMLResFileManager()
    {
		// The flag is set before the thread starts, so isUpdating reports true at once.
		this.updating = true;
        if (FileUtil.exists(this.resVersionInfo.getVersionInfoFilePath()))
        {
            // version info file already exists. Start update thread
            ResourceUpdateThread updateThread = new ResourceUpdateThread(this, 1);
            // Daemon threads do not keep the process alive while an update is running.
            updateThread.setDaemon(true);
            updateThread.start();
        }
        else
        {
        	// Without a version info file, the thread runs in mode 0 instead of mode 1.
        	ResourceUpdateThread updateThread = new ResourceUpdateThread(this, 0);
            updateThread.setDaemon(true);
            updateThread.start();
        }
    }
}
