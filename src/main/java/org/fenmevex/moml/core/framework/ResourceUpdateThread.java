/*
 * A named Thread whose run calls one ResourceManager2 method, chosen by mode: installApplication,
 * startApplication, or renewResource with the handler and paths. The two-argument constructor
 * leaves the handler and paths null. That is enough for modes 0 and 1, but mode 2 then does
 * nothing.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Runs one resource-manager job off the UI thread, since each starts by deleting cache folders:
 * mode 0 installs the application (install path), 1 starts it against the installed list (update
 * path), 2 renews the given paths and tells the handler 34 when nothing needed a download.
 * Other modes do nothing.
 */
public final class ResourceUpdateThread extends Thread
{
	private ResourceManager2 manager;
	private int mode;
	private Handler handler;
	private ArrayList paths;
	
	public ResourceUpdateThread(ResourceManager2 manager, int mode)
	{
		this(manager, mode, null, null);
	}
	
	public ResourceUpdateThread(ResourceManager2 manager, int mode, Handler handler, ArrayList paths)
	{
		super("resourceUpdate");
		this.manager = manager;
		this.mode = mode;
		this.handler = handler;
		this.paths = paths;
	}
	
	@Override
	public final void run()
	{
		// Any other mode matches no case, and the thread ends without work.
		switch (mode)
		{
			case 0:
				manager.installApplication();
				break;
				
			case 1:
				manager.startApplication();
				break;
				
			case 2:
				// renewResource needs both: it filters the paths and answers the handler.
				if (handler != null && paths != null)
					manager.renewResource(handler, paths);
				break;
		}
	}
}
