/*
 * Drives the start-time update steps for a ResourceManager2 by message code. Code 1 starts two
 * version-manager tasks, 21 compares the version lists and renews pending resources, and 20 falls
 * back to a full install, each only for the matching version key.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Message;

final class StartHandler extends Handler
{
	private ResourceManager2 manager;
	
	StartHandler(ResourceManager2 manager)
	{
		this.manager = manager;
	}
	
	 @Override
	 public final void handleMessage(Message msg)
	    {
		 
	        switch (msg.what)
	        {
		        case 1:
		            // Task 1 is started before task 0, and both report back to this handler.
		            manager.resVersionManager.startTask( manager.startHandler, 1);
		            manager.resVersionManager.startTask( manager.startHandler, 0);
		            break;
	
		        case 21:
		            
		            if (msg.obj.equals(manager.resVersionInfo.getResVersionKey()))
		            {
		            	// The lists are compared first (changed and new entries marked, removed ones
		            	// deleted) so renewAllResources sees the new pending set.
		            	manager.resVersionManager.compareAndSave();
		            	manager.renewAllResources();
		            }
		            break;
		            
		        case 20:
		        	
		        	// A matching key here triggers a full reinstall, which deletes the temporary
		        	// folders and downloads the list again.
		        	if (msg.obj.equals(manager.resVersionInfo.getResVersionKey()))
		            {
		        		manager.installApplication();
		            }
		        	
		        	break;
	        }
	    }
}
