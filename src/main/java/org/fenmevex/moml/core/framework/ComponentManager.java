/*
 * Keeps two registries of named component types, one for UI components and one for objects. Each
 * entry maps a name to a class name, an optional parent entry name and a user object.
 * createComponent and createUIComponent instantiate the named class by reflection and build its
 * parent chain first. Each level gets the built parent, or the root when there is none, as its
 * base in initBase. The reserved names "baseObject" and "WINDOW" initialise the root itself.
 * Registering an existing name overwrites that entry in place, and registering an object entry
 * also adds an MOMLObjectComponent for the name to every context MOMLContextManager lists.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.Iterator;

import org.fenmevex.moml.framework.core.MOMLElement;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.object.MOMLObjectComponent;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponent;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponentWindow;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

public final class ComponentManager {
	private MOMLContext context = null;
	/**
	 * Entries stay unique by name per list, because registration reuses a matching entry.
	 */
	private ArrayList uiEntries = null;
	private ArrayList objectEntries = null;
	
	public ComponentManager(MOMLContext context) {
		this.context = context;
		this.uiEntries = new ArrayList();
		this.objectEntries = new ArrayList();
	}
	
	private ComponentEntry findUiEntry(String name) {
		return findEntry(uiEntries, name);
	}
	
	/**
	 * Linear search by MOMLMisc.isSameName; returns the first match, or null if there is none.
	 */
	private static ComponentEntry findEntry(ArrayList entries, String name) {
		for (Iterator it=entries.iterator(); it.hasNext(); ) {
			ComponentEntry entry = (ComponentEntry)it.next();
			
			if (MOMLMisc.isSameName(entry.name, name))
				return entry;
		}
		
		return null;
	}
	
	private ComponentEntry findObjectEntry(String name) {
		return findEntry(objectEntries, name);
	}
	
	/**
	 * Each listed context gets its own new MOMLObjectComponent under this name; a null name does
	 * nothing.
	 */
	private static void addObjectToContexts(String objectName) {
		if (objectName != null) {
			ArrayList contextList = MOMLContextManager.getInstance().getMomlContextList();
			
			for (Iterator it=contextList.iterator(); it.hasNext(); ) {
				MOMLContext context = (MOMLContext)it.next();
				MOMLObjectComponent newTree = new MOMLObjectComponent(context, objectName);
				
				context.getObjectManager().addObject(objectName, newTree);
			}
		}
	}
	
	/**
	 * Returns null for an unregistered name. A failed class lookup or instantiation is printed and
	 * also yields null.
	 */
	public final MOMLComponent createComponent(String name, MOMLComponent rootComponent, MOMLObject object) {
		MOMLComponent component = null;
		try {
			Class uiClass;
			MOMLComponent baseComponent;
			MOMLComponent topComponent;
			Object uiUserObj;

			// the root component itself is initialized without a base
			if (name.equals("baseObject")) {
				uiUserObj = null;
				component = rootComponent;
				topComponent = null;
			}
			
			else {
				ComponentEntry objectEntry = this.findObjectEntry(name);
				if (objectEntry == null)
					return null;
					
				uiClass = Class.forName(objectEntry.className);
				uiUserObj = objectEntry.userObj;
				
				if (uiClass == null)
					return null;
				
				component = (MOMLComponent)uiClass.newInstance();
	
				baseComponent = null;
				if (objectEntry.parent != null)
					baseComponent = createComponent(objectEntry.parent, rootComponent, object);
				
				// A parent name that is not registered makes the parent call return null, so the
				// root is used as the base instead.
				topComponent = baseComponent != null ? baseComponent : rootComponent;
			}

			// The same object goes to initBase at every level of the chain.
			component.initBase(context.getMomlView().getContext(), topComponent, uiUserObj, object);
		}
		
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return component;
	}
	
	/**
	 * Same flow as createComponent, but over the UI registry, with "WINDOW" as the root's reserved
	 * name.
	 */
	public final MOMLUIComponent createUIComponent(String name, MOMLUIComponent rootComponent, MOMLUIObject uiObject) {
		MOMLUIComponent component = null;
		try {
			Class uiClass;
			MOMLUIComponent baseComponent;
			MOMLUIComponent topComponent;
			Object uiUserObj;

			// the root component itself is initialized without a base
			if (name.equals("WINDOW")) {
				uiUserObj = null;
				component = rootComponent;
				topComponent = null;
			}
			
			else {
				ComponentEntry objectEntry = this.findUiEntry(name);
				if (objectEntry == null)
					return null;
					
				uiClass = Class.forName(objectEntry.className);
				uiUserObj = objectEntry.userObj;
				
				if (uiClass == null)
					return null;
				
				component = (MOMLUIComponent)uiClass.newInstance();
	
				baseComponent = null;
				if (objectEntry.parent != null)
					baseComponent = createUIComponent(objectEntry.parent, rootComponent, uiObject);
				
				topComponent = baseComponent != null ? baseComponent : rootComponent;
			}

			component.initBase(context.getMomlView().getContext(), topComponent, uiUserObj, uiObject);
		}
		
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return component;
	}
	
	/**
	 * The UI entry only decides whether a window is built; its class and parent are not used.
	 * uiElement must be a DocumentNode, or the cast throws ClassCastException.
	 */
	public final MOMLUIFrameLayout createWindow(String name, MOMLContext context, MOMLUIFrameLayout parent, MOMLElement uiElement) {
		ComponentEntry uiEntry = this.findUiEntry(name);
		if (uiEntry == null)
			return null;
		
		return new MOMLUIComponentWindow(context, parent, (DocumentNode)uiElement);
	}
	
	/**
	 * Adds or overwrites a UI entry and returns true in every case.
	 */
	public final boolean registerUiEntry(String className, String name, String parent, Object userObj) {
		ComponentEntry entry = this.findUiEntry(name);
		
		if (entry == null) {
			entry = new ComponentEntry();
			this.uiEntries.add(entry);
		}
		
		entry.name = name;
		entry.parent = parent;
		entry.className = className;
		entry.userObj = userObj;
		
		return true;
	}
	
	/**
	 * Names in registration order; an overwritten entry keeps its first position.
	 */
	public final String[] getUiEntryNames() {
		int count = this.uiEntries.size();
		String[] names = new String[count];
		
		for (int i = 0; i < count; i++) {
			ComponentEntry entry = (ComponentEntry)this.uiEntries.get(i);
			names[i] = entry.name;
		}
		
		return names;
	}
	
	/**
	 * Adds or overwrites an object entry and returns true. Contexts are updated on every call,
	 * re-registrations included.
	 */
	public final boolean registerObjectEntry(String className, String name, String parent, Object userObj) {
		ComponentEntry entry = this.findObjectEntry(name);
		
		if (entry == null) {
			entry = new ComponentEntry();
			this.objectEntries.add(entry);
		}
		
		entry.name = name;
		entry.parent = parent;
		entry.className = className;
		entry.userObj = userObj;
		
		ComponentManager.addObjectToContexts(name);
		
		return true;
	}
}
