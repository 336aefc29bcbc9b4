package org.fenmevex.moml.core.framework;

/**
 * The matched flag is only working state for one compareLists pass and starts as false.
 */
public final class ResourceEntry {

    /** the key that is used to find this resource */
    private String key;
    
    /** the path of this resource */
    private String  localPath;
    
    /** the base server url */
    private String serverUrl; 
    
    /** the modification flag */
    private boolean modified;
    /**
     * Set when compareLists pairs this entry with a server entry; the flag is never reset, so an
     * entry that stays in the list keeps it.
     */
    private boolean matched;
    
    public ResourceEntry() {
        super();
    }
    
    /**
     * The constructor of ResourceEntry a Class
     * @param key
     *         the key that is used to find this resource
     *         
     * @param localPath
     *         the local path of this resource
     *
     * @param serverUrl
     *         the server URL
     *         
     * @param modified
     *         the modification flag
     */
    protected ResourceEntry(String key, String localPath, String serverUrl, boolean modified) {
        super();
        // The key can be set only here, so it never changes after construction.
        this.setKey(key);
        this.setLocalPath(localPath);
        this.setServerUrl(serverUrl);
        this.setModified (modified);
        this.setMatched (false);
    }
    
    /**
     * Set key for each resource
     * @param key
     */
    private void setKey(String key) {
        this.key = key;
    }
    
    protected final String getKey() {
        return this.key;
    }
    
    /**
     * Set the local path of each resource
     * @param localpath
     */
    protected final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
    
    protected final void setModified (boolean modified) {
    	this.modified = modified;
    }
   
    protected final String getLocalPath() {
        return this.localPath;
    } 
    /**
     * Set the server url of each resource
     * @param serverUrl
     */
    protected final void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
    
    protected final void setMatched (boolean matched) {
    	this.matched = matched;
    }

    protected final String getServerUrl() {
        return this.serverUrl;
    }

    protected final boolean isModified () {
    	return modified;
    }
    
    protected final boolean isMatched () {
    	return matched;
    } 
}
