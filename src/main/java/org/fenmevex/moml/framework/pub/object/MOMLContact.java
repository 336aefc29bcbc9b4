/*
 * Gives scripts contact data under the name contact. getXmlData builds a ContactReader on the
 * window context and returns its query result for the caller's condition. getObjectApiInfo lazily
 * builds and caches the description of the exposed methods for the script layer.
 */
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.core.framework.ContactReader;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * 
 * 연락처 객체.
 *
 */
public class MOMLContact extends DeviceBase {
	public static final String CLASS_NAME = MOMLContact.class.getName();
	private ContactReader contactReader = null;
	
	public MOMLContact(MOMLContext ctx) {
		super(ctx);
	}
	
    /**
     * Each call replaces any previous reader with a fresh one on the current window context, so
     * nothing carries over between getXmlData calls.
     */
    private void initContactReader() {
        if (contactReader != null) {
        	contactReader = null;
        }
        contactReader = new ContactReader(this.getWindowContext());
    }
    
	/* object api info */
	public static ObjectApiInfo objApiInfo = null;
	/**
	 * Built on first call and then reused from the static field. Every method is declared with one
	 * script argument, matching the Java signatures below.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(
					"contact"
					, "1.1.0.dev"
					, "1.1.0"
					, ""
					, MOMLContact.class.getSuperclass());
			objApiInfo.registerMethod("getXmlData"
							, null
							, 1
							, "1.1.0.dev"
							, "1.1.0"
							, "");
			objApiInfo.registerMethod("updateXmlData"
					  , null
					  , 1
					  , "1.1.0.dev"
					  , "1.1.0"
					  , "");
			objApiInfo.registerMethod("add"
					  , null
					  , 1
					  , "1.1.0.dev"
					  , "1.1.0"
					  , "");
			objApiInfo.registerMethod("delete"
					  , null
					  , 1
					  , "1.1.0.dev"
					  , "1.1.0"
					  , "");
		}
		return objApiInfo;
	}
    
    @Override
    public String getDefaultName() {
    	return "contact";
    }
    
    public void add(String xmlData) {
    	return;
    }
    
    public void delete(String xmlData) {
    	return;
    }
    
    public String getXmlData(String condition) {
    	initContactReader();
    	// The condition string is passed through unchanged, and ContactReader's result is returned
    	// as is.
    	return contactReader.query(condition);
    }
    
    public void updateXmlData(String xmlData) {
    	return;
    }
}
