/*
 * Container control that hands its child elements and every navigation operation to a
 * NavigationController created in the constructor. Children go to the controller as they are set,
 * and the controller is initialized in onInitialUpdate after the base update. Transition effects
 * and the selected item come from attributes, defaulting to "move:left", "move:right" and
 * "caller.back" for the back key; the deprecated selectItem attribute and property lead to
 * selectedItem.
 */
package org.fenmevex.moml.framework.pub.ui;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.NavigationController;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLUINavigationWindow extends MOMLUIContainer {

	// static
	public static ObjectApiInfo objApiInfo = null;

	// instance
	private String transitionInEffect;
	private String transitionOutEffect;

	private NavigationController navigator;

	@Override
	protected final String getDefaultAttrValue(String attributeName) {
		// Consulted for attributes the element does not set; any other name falls through to the
		// parent container's defaults.
		if (attributeName.equals("align"))
			return "relative";
		else if (attributeName.equals("transitionInEffect"))
			return "move:left";
		else if (attributeName.equals("transitionOutEffect"))
			return "move:right";
		else if (attributeName.equals("onBackKey"))
			return "caller.back";
		return super.getDefaultAttrValue(attributeName);
	}

	public MOMLUINavigationWindow(MOMLContext momlContext, MOMLUIFrameLayout parentView, DocumentNode uiElem) {
		super(momlContext, parentView, uiElem);

		this.navigator = new NavigationController(this.getMomlContext(), this);
	}
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			// Built on first call and cached; the registered names are what scripts can call or
			// read on this control.
			objApiInfo = ObjectApiInfo.createObjectApiInfo("NAVIGATIONCONTAINER", "1.1.7", "1.0.0", "", MOMLUINavigationWindow.class.getSuperclass());

			// Properties
			objApiInfo.registerProperty("selectItem", "selectViewItem", "1.1.0", "1.0.0", "1.1.0");
			objApiInfo.registerProperty("selectedItem", "selectedViewItem", "1.1.0", "1.1.0", "");

			// Methods
			objApiInfo.registerMethod("back", null, 0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("canBack", null, 0, "1.1.7", "1.1.7", "");
			objApiInfo.registerMethod("addItem", null, 3, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("modifyItem", null, 3, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("removeItem", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("findItem", null, 2, "1.1.6", "1.1.6", "");
		}
		return objApiInfo;
	}

	@Override
	public void setChildElement(DocumentNode uiElem, String parentDataSourceID, int parentDataSourceNodeIndex) {
		MOMLUINavigationWindow parentNavigator = this;
		parentNavigator.navigator.addChildElement(uiElem);
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();

		// translate "selectItem" to "selectedItem"
		this.copyDeprecatedAttr("selectItem", "selectedItem");

		this.parseLayoutAttrScript("selectedItem");

		// Stored only; the getters below expose them to the controller and to scripts.
		this.setTransitionInEffect(this.getAttrValue("transitionInEffect"));
		this.setTransitionOutEffect(this.getAttrValue("transitionOutEffect"));
	}

	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();

		// The controller is initialized only after the container's own initial update has run.
		this.navigator.initialize();
	}
	/**
	 * Returns the controller's result, which script code receives from "back".
	 */
	public boolean back() {
		boolean result = this.navigator.back();
		return result;
	}
	public boolean canBack() {
		return this.navigator.canBack();
	}

	public void addItem(String parentId, String id, String src) {
		this.navigator.addItem(parentId, id, src);
	}
	public String findItem(String parentId, String itemId) {
		return this.navigator.findItem(parentId, itemId);
	}

	public void removeItem(String itemID) {
		this.navigator.removeItem(itemID);
	}
	public void modifyItem(String itemID, String attrName, String attrValue) {
		this.navigator.modifyItem(itemID, attrName, attrValue);
	}

	@Deprecated
	public String getSelectViewItem(CallContext calcontext) {
		return this.getSelectedViewItem(calcontext);
	}
	/**
	 * The call context is not used; the selection comes from the controller.
	 */
	public String getSelectedViewItem(CallContext calcontext) {
		return this.navigator.getSelectedItem();
	}
	@Deprecated
	public void setSelectViewItem(String selectItemID) {
		this.setSelectedViewItem(selectItemID);	
	}
	public void setSelectedViewItem(String itemID) {
		this.navigator.setSelectedItem(itemID);
	}

	public String getTransitionInEffect() {
		return this.transitionInEffect;
	}
	public void setTransitionInEffect(String v) {
		this.transitionInEffect = v;
	}

	public String getTransitionOutEffect() {
		return this.transitionOutEffect;
	}
	public void setTransitionOutEffect(String v) {
		this.transitionOutEffect = v;
	}
}
