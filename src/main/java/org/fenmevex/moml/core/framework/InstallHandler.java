/*
 * Drives the install-time update steps for a ResourceManager2 by message code: -1 reports failure
 * to its listener, 1 starts two version-manager tasks, and 21 starts a full resource download once
 * the matching version key arrives.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;

final class InstallHandler extends Handler
{
	private ResourceManager2 manager;
	
	InstallHandler(ResourceManager2 manager)
	{
		this.manager = manager;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		
	    switch (msg.what)
	    {	    
		    case -1:
		    	if (manager.listener != null)
		    	{
		    		manager.updating = false;
		    		manager.listener.onFailed();
		    	}
		    	break;
		    	
	        case 1:
	            // Task 1 is started before task 0, and both report back to this same handler.
	            manager.resVersionManager.startTask(manager.installHandler, 1);
	            manager.resVersionManager.startTask(manager.installHandler, 0);
	            break;
	            
	        case 21:
	            
	            if (msg.obj.equals(manager.resVersionInfo.getResVersionKey()))// 어떤 thread인지
	            {
	            	manager.allResourceUpdate();
	            }
	            break;
	    }
	}
}
