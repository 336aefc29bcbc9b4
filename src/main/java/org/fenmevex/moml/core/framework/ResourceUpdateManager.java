package org.fenmevex.moml.core.framework;

import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The MOML resource updating manager
 * 
 */

public final class ResourceUpdateManager {

    /**
     * the list of resource version information : mobile version
     */
    private ResourceEntryList mobileList;
    /**
     * the list of resource version information : server version
     */
    ResourceEntryList serverList;
    
    /**
     * The MOML context
     */
    MOMLContext context;
    
	private VersionInfoWriter versionParseTask;
	private VersionInfoWriter  downloadTask;

    /**
     * The constructor of ResourceUpdateManager Class
     * @param engine the MOML context
     */
    
    public ResourceUpdateManager (MOMLContext engine) {
		// Both handlers are created and dropped at once, so no field keeps a reference to them.
		new EmptyMessageHandler ();
		new UpdateMessageHandler (this);
    	
		context = engine;
		
        // Both lists start out empty, so the size-based loops run zero times until a task fills
        // them.
        mobileList = new ResourceEntryList();
        serverList = new ResourceEntryList();
        
        versionParseTask = null;
        downloadTask = null;
    }
    
    /**
     * Sets the local path and server URL from the matching server entry
     * @param entry the mobile entry
     */
    private void applyServerEntry(ResourceEntry entry) {
		// The first server entry with an equal key wins; a mobile entry with no server match keeps
		// its path and URL.
		for (int i = 0; i < serverList.size(); i++) {
			if (entry.getKey().equals(serverList.getEntry(i).getKey())) {
				//set local path
				entry.setLocalPath(serverList.getEntry(i).getLocalPath());
				//set server url
				entry.setServerUrl(serverList.getEntry(i).getServerUrl());
				
				break;
			}
		}
    }
    
    /**
     * Is the resource entry need to be updated?
     * @param path The path of the resource
     * @param idx The index of the ResourceEntryList
     * @return <code>true</code> if this resource must be updated,
     * <code>false</code> if this resource does not need to be updated
     */
    private boolean needsUpdate(String path, int idx) {
        // Stays false when the path does not equal the key at idx, even if the file is missing.
        boolean ret = false;
        
        /* get the resource key */
        String key = mobileList.getEntry(idx).getKey();
        
        /* compare the key and the path */
        if (path.equals(key)) {
            /* get the modified flag */
            boolean isModified = mobileList.getEntry(idx).isModified();

            /* 
             * if the resource referenced by the path(key) does not exist
             * or it has been modified on the server, 
             * return true (this resource must be updated) 
             */
            String resKey = context.getResFileManager().getResVersionInfo().getResourceDir() + key;
            // A file that is missing locally needs an update even when the modified flag is false.
            if (!FileUtil.exists(resKey) || isModified) {
                ret = true;
            }
        }
        
        return ret;
    }
    
    /**
     * Compares the server and the mobile resource version lists.
     * After this method completed, the mobile list is replaced by the merged list
     * and the files of mobile entries missing on the server are deleted.
     * @return always true
     */
    private boolean compareLists () {
        // Both sizes are read once, before any entry is added to result, so the loops cover only
        // the original entries.
        int serverSize = serverList.size();
        int mobileSize = mobileList.size();
        boolean ret = true;
        boolean update = false;
        
        // The merged list takes over the mobile version and fallback settings; only the fallback
        // flag is changed later.
        ResourceEntryList result = new ResourceEntryList();
        result.setVersion (mobileList.getVersion (),
        					mobileList.getVersionUrl (),
                            mobileList.isVersionFlag ());
        
        result.setFallback (mobileList.getFallbackVersion (),
        					mobileList.getFallbackUrl (), mobileList.isFallbackFlag ());
        
        for (int i = 0; i < serverSize; i++) {
            boolean isNew = true;
            int j = 0;
            String localPath = null;
            
            for (j = 0; j < mobileSize; j++) {
                // Skipping entries that are already matched lets duplicate server keys pair
                // one-to-one with duplicate mobile keys.
                if (!mobileList.getEntry(j).isMatched() &&
                    serverList.getEntry(i).getKey().equals(mobileList.getEntry(j).getKey())) {
                    
                    // same key : a different local path marks the entry as modified
                    
                    localPath = serverList.getEntry(i).getLocalPath ();
                    // This reads the local path of the server entry, so a null server path throws
                    // here.
                    if (localPath.equals (mobileList.getEntry(j).getLocalPath ())) {
                        mobileList.getEntry(j).setModified (false);
                    } else {
                        mobileList.getEntry(j).setModified (true);
                        update = true;
                    }
                    
                    mobileList.getEntry(j).setMatched (true);
                    
                    isNew = false;
                    break;
                }
            }
            
            // entry not found in mobile : this is new
            if (isNew == true) {
            	// A server key with no free mobile match goes in with modified true, which forces
            	// a download later.
            	result.addEntry (
                        serverList.getEntry(i).getKey (),
                        serverList.getEntry(i).getLocalPath (),
                        serverList.getEntry(i).getServerUrl (),
                        true);
            	
            	update = true;
            } else {
            	// matched entry : keep it
            	if (mobileList.getEntry(j).isMatched ()) {
                    // After the break, j points at the entry just matched, so this is always true
                    // in this branch.
                    result.addEntry (
                    		mobileList.getEntry(j).getKey (),
                    		mobileList.getEntry(j).getLocalPath (),
                            mobileList.getEntry(j).getServerUrl (),
                            mobileList.getEntry(j).isModified ());
            	}
            }
        }
        
        ArrayList<String> deleteList = new ArrayList<String>();
        
        //check to see if there's any extra resource in the phone
        for (int i = 0; i < mobileSize; i++) {        	
            // Mobile entries no server entry paired with have their files deleted and are left out
            // of the merged list.
            if (!mobileList.getEntry(i).isMatched ()) {
            	deleteList.add (
            			context.getResFileManager().getResVersionInfo().getResourceDir() + mobileList.getEntry(i).getKey ());
            }
        }
        
        //now delete
        FileUtil.deleteFiles(deleteList);
        
        // The fallback flag is true only if some entry is new or has a changed local path, for
        // example 1 new entry gives true.
        result.setFallbackFlag (update);
        this.mobileList = result;
        
        return ret;
    }
    
    /**
     * Checks if input string has the common URL
     * @param path resource path in server
     * @return <code>true</code> including commonURL, <code>false</code> which is not
     */
    private boolean hasBaseUrl(String path) {
        String baseUrl = context.getApplicationInfo().getBaseUrl();
        
        // The base URL is used as a regex, so characters such as '.' or '?' in it match more than
        // the literal text.
        if (baseUrl != null && baseUrl.length() != 0 &&
        		path.matches(".*" + baseUrl + ".*")) {
            //have the commonURL
        	return true;
        }
        
        //dose not have the commonURL
        return false;
    }
    
    /**
     * Strip baseurl from input path
     * @param path resource path in server
     * @return <code>path</code> removed common URL
     */
    private String stripBaseUrl(String path) {
        String baseUrl = context.getApplicationInfo().getBaseUrl();
        
        // Unlike hasBaseUrl, there is no null or empty check here; a null base URL builds the
        // pattern ".*null.*".
        if (path.matches(".*" + baseUrl + ".*")) {
            int startPos = path.indexOf (baseUrl);
            
            path = path.substring(startPos + baseUrl.length());
        }
        
        return path;
    }

    /**
     * Gets the resource entry index of the ResourceEntryList object
     * if there is no matched resource entry corresponding to the path in
     * the ResourceEntryList object, returns 0;
     * @param path the path of the resource entry
     * @return the resource entry index of the ResourceEntryList, 
     * corresponding to the input path
     */
    private int indexOfMobile(String path) {
        // When nothing matches, index 0 is returned, which cannot be told apart from a real match
        // at index 0.
        int ret = 0;
        
        /* lookup ResourceEntryList and return the index */
        for (int i = 0; i < mobileList.size(); i++) {
            String key = mobileList.getEntry(i).getKey();
            
            if (path.equals(key)) {
                ret = i;
                
                break;
            }
        }

        return ret;
    }

    /**
     * Load resource entry from the server into mobile storage if there is no corresponding resource 
     * entry in mobile terminal or there is updated resource entry in server
     * @param handler Handler class
     * @param path resource path in server
     * @return the local path of the resource, or <code>null</code> if there is no matched
     * resource entry or the download failed
     */
    protected final String loadResource(Handler handler, String path) {
        String ret = null;
        
        /* strip BaseUrl */
        if (hasBaseUrl(path)) {
            path = stripBaseUrl(path);
        }
        
        /* find the resource from ResourceEntryList */
        for (int i = 0; i < mobileList.size(); i++) {
            String key = mobileList.getEntry(i).getKey();
            
            // The key gets a leading '/' only for this comparison; the stored key does not change,
            // so needsUpdate is given the key as stored.
            if (!key.startsWith("/")) {
                key = "/" + key;
            }
            
            /* comparing the path and key */
            if (path.equals(key)) {
                /*
                 * the resource does not exist locally or is newer on the server:
                 * request to load the server resource.
                 * Return null if you fail to load the server resource.
                 */
            	
                boolean needUpdate = needsUpdate (mobileList.getEntry(i).getKey(), i);
                
                if (needUpdate) {
                    ResourceDownloader2 downloader = new ResourceDownloader2 (context);
                    
                    if (!downloader.download (path, handler)) {
                        // A failed download returns null, not the stale local path.
                        return null;
                    }
                }
                
                return MOMLMisc.joinPath (context.getResFileManager().getResVersionInfo().getResourceDir (), path);
            }
        }
        
        return ret;
    }
    
    /**
     * Starts background thread for updating or initiating
     * @param handler Handler class
     * @param arg the kind of task to start
     */
    protected final void startTask(Handler handler, int arg) {
        // 0 parses the version file into the mobile list, 5 parses the update file into the mobile
        // list, and 1 parses it into the server list; other values do nothing.
        if (arg == 0) {
        	String versionFile = context.getResFileManager().getResVersionInfo().getVersionFile();
                    
        	// Tasks 0 and 5 share one field, so starting one drops the reference to any earlier
        	// task still running.
        	versionParseTask = new VersionInfoWriter (context, 
                    handler,
                    versionFile,
                    mobileList);
        	
        	versionParseTask.start ();        	
        } else if (arg == 5) {
        	String file = context.getResFileManager().getResVersionInfo().getUpdateVersionFile();
        	
                    
        	versionParseTask = new VersionInfoWriter (context, 
                    handler,
                    file,
                    mobileList);

        	versionParseTask.start ();    
        } else if (arg == 1) {
        	String file = context.getResFileManager().getResVersionInfo().getUpdateVersionFile();
                    
        	downloadTask = new VersionInfoWriter (context, 
                    handler,
                    file,
                    serverList);
        	
        	downloadTask.start ();    
        }
    }
    

    /**
     * Get all resource paths from mobile resource version information list
     * @param list receives all resource paths
     */
    protected final void collectResourcePaths(ArrayList<String> list) {
    	int size = mobileList.size();
    	
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                list.add (mobileList.getEntry(i).getKey ());
            }
        }    	
    }
    
    /**
     * Compares the server and mobile lists and saves the mobile version information
     * @return <code>true</code> if successful, <code>false</code> if it fails
     */
    protected final boolean compareAndSave() {
        // The return value of compareLists is ignored because it is always true.
        compareLists ();
                 
        return VersionInfoWriter.save (mobileList, context.getResFileManager().getResVersionInfo ().getMobileVersionPath ());
    }
    
    /*
     * lookup the matched entry in the mobile list comparing key to input
	 * found a match - need to update
     */
    protected final boolean isPending(String path) {
        int i;
        
        for (i = 0; i < mobileList.size(); i++) {
            String key = mobileList.getEntry(i).getKey();
           
            if (path.equals(key)) {
                /* get the modified flag */
                boolean isModified = mobileList.getEntry(i).isModified();

                /* 
                 * if the resource referenced by the path(key) does not exist
                 * or it has been modified on the server, 
                 * return true (this resource must be updated) 
                 */
                String resKey = context.getResFileManager().getResVersionInfo().getResourceDir() + key;
                
                if (!FileUtil.exists(resKey) || isModified) {
                	return true;
                }

                // Only the first entry with this key is checked.
                break;
            }
        }
        
        return false;
    }
     
    /**
     * Save the mobile version information list 
     * @return <code>true</code> if successful, <code>false</code> if it fails
     */
    protected final boolean saveVersionInfo() {
    	return VersionInfoWriter.save (mobileList, context.getResFileManager().getResVersionInfo().getMobileVersionPath ());
    }
    
    /**
     * take the server's path and url for the downloaded resource, clear its modified flag
     * and save the mobile version information
     * @param path resource path
     * @return <code>true</code> if successful, <code>false</code> if it fails
     */
    protected final boolean markUpdated (String path) {
        List entries = mobileList.getEntries();
        
        // An unknown path resolves to index 0, so the first entry's flag gets cleared; on an empty
        // list get(0) throws.
        int id = indexOfMobile (path);
        applyServerEntry ((ResourceEntry) entries.get(id));
        ((ResourceEntry) entries.get(id)).setModified (false);

        return VersionInfoWriter.save (mobileList, context.getResFileManager().getResVersionInfo().getMobileVersionPath ());
    }
    
    /**
     * Open the resource corresponding to the path
     * @param path resource path in server
     * @return <code>ResourceInputStream</code> input stream
     */
    public final FileInputStream openResource(String path) throws FileNotFoundException {
        /* the input stream for resource */
        FileInputStream stream = null;

        String newPath = resolvePath(path);
        if (newPath != null) {
            // The result is null, not an exception, when the path is not in the mobile list.
            stream = new ResourceInputStream(newPath);
        }

        return stream;
    }
    
    /**
     * update all resource entries of mobile device according to the local files and save them
     * @return always true
     */
    public final boolean updateAllEntries() {
        boolean ret = false;
        
        //check to see if any entities does NOT exists
        for (int i = 0; i < mobileList.size(); i++) {
            //construct the key from the local path
            String key = context.getResFileManager().getResVersionInfo().getResourceDir() + mobileList.getEntry(i).getKey();
                 
            // ret is overwritten on each pass, so after the loop it shows only whether the last
            // entry's file exists.
            ret = FileUtil.exists(key);
            
            if (ret) {
            	ResourceEntry entry = mobileList.getEntry(i);
            	// The entry object is the list element itself, so applyServerEntry already updates
            	// it and the two setters below change nothing.
            	applyServerEntry (entry);            	
            	
            	//set local path
            	mobileList.getEntry(i).setLocalPath (entry.getLocalPath());
            	
            	//set server url
            	mobileList.getEntry(i).setServerUrl (entry.getServerUrl());
            	//set modified
            	mobileList.getEntry(i).setModified (false);
            } else {
            	mobileList.getEntry(i).setModified (true);
            }
        }
    	
        // An empty list leaves ret false, which sets the fallback flag to true.
        if (ret == false) {
        	mobileList.setFallbackFlag (true);
        } else {
        	mobileList.setFallbackFlag (false);
        }
        
        // The result of save is ignored; this method always returns true.
        VersionInfoWriter.save (mobileList, context.getResFileManager().getResVersionInfo().getMobileVersionPath ());
        return true;
    }
    
    /**
     * resolve the path that associated with resource file and return the path of the real file in mobile storage
     * @param path resource path in server
     * @return <code>real path</code> or <code>null</code> if the path does not corresponded
     */
    public final String resolvePath (String path) {
        String pathRet = null;
        
        /* strip base url */
        path = stripBaseUrl(path);
        
        /* attempt to resolve the path */
        if (path != null && path.length ()!= 0) {
            // Lookup is an exact key match after stripping, so "/a.png" and "a.png" are different
            // entries.
            if (mobileList.contains(path)) {
                pathRet = context.getResFileManager().getResVersionInfo().getResourceDir() + path;
            }
        }
               
        return pathRet;
    }
    
    /**
     * is the resource associated with the path exists in the resource file?
     * @param path resource path in server
     * @return <code>true</code>, if the resource associated with the path exists, 
     * <code>false</code>, otherwise
     */
    public final boolean hasResource(String path) {
        boolean ret = false;
        
        /* strip base url */
        path = stripBaseUrl(path);
        
        /* attempt to resolve the path */
        if (path != null && path.length ()!= 0) {
            if (mobileList.contains(path)) {
                ret = true;
            }
        }
               
        return ret;
    }

}
