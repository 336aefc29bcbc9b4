package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds raw ResourceEntry objects along with version and fallback settings that are saved together
 * with the entries.
 */
public final class ResourceEntryList {
	
	/**
     * A List object which contains resource version information
     */
    private ArrayList entries;

    /**
     * The version of a resource information list
     */
    private String version;

    /**
     * The URL that is used to update a resource information list
     */
    private String versionUrl;

    /**
     * The flag which indicates a resource information list must be updated
     */
    private boolean versionFlag;
    
    /**
     * The fallback version number of a resource information list
     */
    private String fallbackVersion;
  
    /**
     * The fallback URL that is used to update a resource information list
     */
    private String fallbackUrl;
    
    /**
     * The flag which indicates that there is a new resource information list
     * for download
     */
    private boolean fallbackFlag;

    
    /**
     * The constructor of ResourceEntryList a Class
     */
    public ResourceEntryList() {
        super();
        this.entries = new ArrayList();
    }
    
    /**
     * get a ResourceEntry from ResourceEntryList Object with the index
     * @param idx index of ResourceEntry
     * @return a ResourceEntry in the ResourceEntrylist Object with the index
     */
    protected final ResourceEntry getEntry(int idx) {
        // Throws IndexOutOfBoundsException when idx is outside 0 to size()-1.
        return (ResourceEntry)this.entries.get(idx);
    }

    /**
     * Clear all components of this ResourceEntryList Object
     */
    protected final void clear() {
        this.entries.clear ();
    }    
    
    /**
     * Add one ResourceEntry to ResourceEntryList Object
     * @param key the key of the resource
     * @param localPath the local path of the resource
     * @param serverUrl the server URL of the resource
     * @param modified the modification flag
     */
    protected final void addEntry(String key, String localPath, String serverUrl, boolean modified) {
        // Each new entry starts with matched false.
        ResourceEntry entry = new ResourceEntry(key, localPath, serverUrl, modified);
       
        this.entries.add (entry);
    }
    
    /**
     * Set the version, version URL and version flag in ResourceEntryList Object
     */
    protected final void setVersion(String version, String versionUrl, boolean isUpdateNeeded) {
        this.version = version;
        this.versionUrl = versionUrl;
        this.versionFlag = isUpdateNeeded;
    }

    /**
     * Adds without checking for a duplicate key, like addEntry.
     */
    protected final void addItem (ResourceEntry item) {
        this.entries.add (item);
    }
    
    /**
     * Set fallback flag in ResourceEntryList Object
     * @param isUpdate the fallback flag
     */
    protected final void setFallbackFlag (boolean isUpdate) {
        // compareLists and updateAllEntries use this flag to record whether an update is pending.
        this.fallbackFlag = isUpdate;
    }
    
    /**
     * check whether the Path exists in ResourceEntryList Object
     * @param path resource path
     * @return <code>true</code> , if the Path exists, <code>false</code> if not contains
     */
    public final boolean contains(String path) {
        boolean ret = false;
        
        for (Iterator it = this.entries.iterator(); it.hasNext();) {
            ResourceEntry entry = (ResourceEntry) it.next();

            // A null key in any entry throws here; a null path just never matches.
            if (entry.getKey().equals(path)) {
                ret = true;
                break;
            }
        }

        return ret;
     }
     
    /**
     * Get resource version number
     * @return resource version number
     */
    protected final String getVersion() {
        return this.version;
    }
    
    /**
     * set the fallback version information of resource list in ResourceEntryList Object
     */
    protected final void setFallback (String version, String versionUrl, boolean isUpdate) {
        this.fallbackVersion = version;
        this.fallbackUrl = versionUrl;
        // Setting the fallback values also overwrites the fallback flag.
        this.fallbackFlag = isUpdate;
    }
    
    /**
     * get resource version URL
     * @return resource version URL
     */
    protected final String getVersionUrl() {
        return this.versionUrl;
    }
    
    /**
     * get resource version flag
     * @return resource version flag
     */
    protected final boolean isVersionFlag() {
        return this.versionFlag;
    }
    
    /**
     * Get fallback resource version number
     * @return fallback resource version number
     */
    protected final String getFallbackVersion() {
        return this.fallbackVersion;
    }
    
    /**
     * Get fallback resource version URL
     * @return fallback resource version URL
     */
    protected final String getFallbackUrl() {
        return this.fallbackUrl;
    }
    
    /**
     * Get fallback resource version flag
     * @return fallback resource version flag
     */
    protected final boolean isFallbackFlag() {
        return this.fallbackFlag;
    }
    
    /**
     * Get size of list of resource version information
     * @return the size of list of resource version information
     */
    protected final int size() {
        return this.entries.size();
    }
    
    /**
     * get the resource entries of ResourceEntryList Object
     * @return the resource entries of ResourceEntryList Object
     */
    protected final List getEntries() {
        // This returns the live list, so changes made through it change this object.
        return this.entries;
    }

}
