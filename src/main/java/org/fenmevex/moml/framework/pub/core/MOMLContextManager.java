/*
 * Holds one shared registry, created lazily, that maps window ids to MOMLContext objects and maps
 * each context to an Activity, and records which contexts were destroyed. Contexts are found from
 * a view by scanning the registry. So putMomlContext, with the context already showing that view,
 * must come before registerActivity, which otherwise does nothing. Removing a context by id leaves
 * its activity entry and destroyed mark in place.
 */
package org.fenmevex.moml.framework.pub.core;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MOMLContextManager {

	public static MOMLContextManager getInstance() {
		// The instance is created on the first call, and every later call returns the same object.
		if (instance == null) {
			instance = new MOMLContextManager();

		}
		return instance;
	}
	
	private MOMLContextManager() {
		//nothing
	}

	public void clearMomlContext() {
		momlContexts.clear();
	}
	
	/**
	 * Scans every registered context and compares views by reference; returns the first match, or
	 * null when none matches.
	 */
	public MOMLContext findMomlContext(MOMLView view) {
		MOMLContext result = null;
		
		Collection<MOMLContext> momlContextList = momlContexts.values();
		Iterator<MOMLContext> it = momlContextList.iterator();
		
		while (it.hasNext()) {
			MOMLContext context = it.next();
			
			if (context.getMomlView() == view) {
				result = context;
				break;
			}
		}
		
		return result;
	}
	
	public Activity getActivity(MOMLView view) {
		Activity result = null;

		MOMLContext context = getInstance().findMomlContext(view);

		if (context != null) {
			result = (Activity) activities.get(context);
		}

		// When the view's own Context is an Activity, it replaces the registered one. The map
		// entry is used only when it is not.
		Context curActivity = view.getContext();

		if (curActivity instanceof Activity) {
			result = (Activity) curActivity;
		}

		return result;
	}
	
	public MOMLContext getMomlContext(String winId) {
		return (MOMLContext)momlContexts.get(winId);
	}
	
	public ArrayList getMomlContextList() {
		ArrayList result = new ArrayList();
		Set<Map.Entry<String, MOMLContext>> set = momlContexts.entrySet();
		
		for (Map.Entry<String, MOMLContext> entry : set) {
			result.add(entry.getValue());
		}
		
		return result;
	}

	
	public int getSize() {
		return momlContexts.size();
	}
	
	public boolean isDestroyedContext(MOMLContext momlContext) {
		// Contexts are added to this list but never removed from it, so a context stays marked as
		// destroyed for the life of the manager.
		int index = destroyedContexts.indexOf(momlContext);
		return index >= 0;
	}
	
	public void putMomlContext(String winId, MOMLContext momlContext) {
		momlContexts.put(winId, momlContext);
	}
	
	public void registerActivity(MOMLView view, Activity activity) {
		MOMLContext context = getInstance().findMomlContext(view);

		// If no context holds this view yet, the activity is silently not recorded.
		if (context != null)
			activities.put(context, activity);
	}
	
	public MOMLContext removeMomlContext(String winId) {
		// Returns the removed context, or null for an unknown id.
		return (MOMLContext)momlContexts.remove(winId);
	}

	public void setDestroyedContext(MOMLContext momlContext) {
		destroyedContexts.add(momlContext);
	}
	
	public void unregisterActivity(MOMLView view) {
		if (view != null) {
			MOMLContext context = getInstance().findMomlContext(view);

			if (context != null) {
				activities.remove(context);
			}
		}
	}
	
	private static MOMLContextManager instance = null;

	private HashMap momlContexts = new HashMap(); 
	private HashMap activities = new HashMap();
	private ArrayList destroyedContexts = new ArrayList();
}
