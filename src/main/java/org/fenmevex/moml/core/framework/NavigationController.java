/*
 * Items are kept in a map keyed by id and ordered by insertion, each linked to its parent by id;
 * selected tracks the shown item. addChildElement and then initialize build the tree and show the
 * first page. setSelectedItem, back and removeItem all end in show, which makes the item's
 * container on first use, brings it to the front and starts an effect through play. Transition
 * then sets the visibility when the effect ends. Until the window has had its initial update,
 * pages switch without any effect.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUINavigationWindow;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The pages of a NAVIGATIONCONTAINER, kept as a tree of items. The child elements of the
 * NAVIGATIONCONTAINER are its top items and the child elements of an item its sub-items; addItem
 * adds more. An item has an id and shows the page of its src in a CONTAINER of its own, with the
 * item's id, filling the window; its other attributes are given to that container.
 *
 * One item is shown at a time, the selected item. Selecting an item below the shown one pushes it
 * (it comes in with the window's transitionInEffect), and back() pops to the parent of the shown
 * item (the shown item leaves with the transitionOutEffect); the container of an item, and the
 * page in it, is made the first time the item is shown and kept while the item exists.
 *
 * A transition effect is "move:" and the direction the page moves in (left, right, up, down),
 * or a showEffect value ("fade", "slide,300,1", ...); others show no effect.
 */
public final class NavigationController
{
	/**
	 * The order matters: play turns a direction's index into an effect option.
	 */
	private static final String[] DIRECTIONS = { "left", "right", "up", "down" };

	private static final class Item
	{
		/**
		 * parentId "" marks a top item. view is null until the item is first shown, and again
		 * after the item is removed.
		 */
		String id;
		String parentId;
		HashMap attributes;
		MOMLUIContainer view;
	}

	/**
	 * Commits the visibility of an item's container when its transition ends, or at once when it
	 * has none; a page that leaves is hidden at once, since the effect plays on its snapshot.
	 */
	private static final class Transition implements EffectHandler
	{
		private MOMLUIContainer view;
		private boolean show;
		/**
		 * previous is the page being covered. It is hidden only while it still has a superView, so
		 * a page taken down in the meantime is left alone.
		 */
		private MOMLUIContainer previous;

		Transition(MOMLUIContainer view, boolean show, MOMLUIContainer previous)
		{
			this.view = view;
			this.show = show;
			this.previous = previous;
		}

		@Override
		public void hide()
		{
			if (!show)
			{
				view.setMomlVisibility("invisible");
			}
		}

		@Override
		public void applyVisibility()
		{
			view.setMomlVisibility(show ? "visible" : "invisible");
			// The page pushed over another hides it once it covers it.
			if (previous != null && previous.superView != null)
			{
				previous.setMomlVisibility("invisible");
			}
		}
	}

	private MOMLContext context;
	private MOMLUINavigationWindow window;
	/** id -> Item, in the order added */
	private LinkedHashMap items = new LinkedHashMap();
	/**
	 * selected is null before initialize, and after the shown item is removed when no parent is
	 * left to show.
	 */
	private Item selected;

	public NavigationController(MOMLContext context, MOMLUINavigationWindow window)
	{
		this.context = context;
		this.window = window;
	}

	/**
	 * Takes the items of the NAVIGATIONCONTAINER element; elements without an id are left out.
	 */
	public void addChildElement(DocumentNode element)
	{
		addChildItems(element, "");
	}

	private void addChildItems(DocumentNode element, String parentId)
	{
		// The walk is depth-first, so an item's sub-items are added right after it. A child
		// without an id is skipped together with everything below it, and for a repeated id the
		// first item wins.
		for (int i = 0, n = element.getItemSize(); i < n; i++)
		{
			DocumentNode child = (DocumentNode) element.getItem(i);
			String id = child.getAttrValue("id");
			if (MOMLMisc.isNotEmpty(id) && !items.containsKey(id))
			{
				Item item = new Item();
				item.id = id;
				item.parentId = parentId;
				// The attributes are copied, so later changes through modifyItem do not touch the
				// parsed element.
				item.attributes = new HashMap(child.getAttributes());
				items.put(id, item);
				addChildItems(child, id);
			}
		}
	}

	/**
	 * Shows the window's selectedItem, or its first item.
	 */
	public void initialize()
	{
		String id = window.getAttrValue("selectedItem");
		// An unknown selectedItem falls back the same way as an empty one, to the first top item
		// in insertion order.
		if (MOMLMisc.isEmpty(id) || !items.containsKey(id))
		{
			Iterator it = items.values().iterator();
			while (it.hasNext())
			{
				Item item = (Item) it.next();
				if (item.parentId.equals(""))
				{
					id = item.id;
					break;
				}
			}
		}
		// With no items nothing is shown and selected stays null.
		if (MOMLMisc.isNotEmpty(id))
		{
			setSelectedItem(id);
		}
	}

	/**
	 * Adds an item below parentId ("" for a top item). An unknown parent or an id in use adds
	 * nothing.
	 */
	public void addItem(String parentId, String id, String src)
	{
		if (parentId == null)
		{
			parentId = "";
		}
		if (MOMLMisc.isEmpty(id) || items.containsKey(id) || (parentId.length() > 0 && !items.containsKey(parentId)))
		{
			return;
		}
		Item item = new Item();
		item.id = id;
		item.parentId = parentId;
		// Items added here have no layout attribute, so createView gives them the full-window
		// layout.
		item.attributes = new HashMap();
		item.attributes.put("id", id);
		if (src != null)
		{
			item.attributes.put("src", src);
		}
		items.put(id, item);
	}

	/**
	 * itemId when that item is below parentId (anywhere under it; "" for the whole tree), else "".
	 */
	public String findItem(String parentId, String itemId)
	{
		Item item = (Item) items.get(itemId);
		if (item == null)
		{
			return "";
		}
		if (MOMLMisc.isEmpty(parentId))
		{
			return itemId;
		}
		// The walk starts at the item's parent, so an item is not below itself: findItem("a", "a")
		// gives "". It stops at a top item, because "" is never a key.
		for (Item p = (Item) items.get(item.parentId); p != null; p = (Item) items.get(p.parentId))
		{
			if (p.id.equals(parentId))
			{
				return itemId;
			}
		}
		return "";
	}

	/**
	 * Changes an attribute of an item; a new src is opened at once in an item already shown once.
	 */
	public void modifyItem(String itemId, String attrName, String attrValue)
	{
		Item item = (Item) items.get(itemId);
		// The id cannot change, since it is both the map key and the parentId of the sub-items.
		if (item == null || MOMLMisc.isEmpty(attrName) || attrName.equals("id"))
		{
			return;
		}
		item.attributes.put(attrName, attrValue);
		if (item.view != null)
		{
			if (attrName.equals("src"))
			{
				// src goes through setSrc so the container opens the new page; other attributes
				// are only set.
				item.view.setSrc(attrValue);
			}
			else
			{
				item.view.setAttrValue(attrName, attrValue);
			}
		}
	}

	/**
	 * Removes the item and the items below it. When the shown item goes, the parent of the removed
	 * item is shown.
	 */
	public void removeItem(String itemId)
	{
		Item item = (Item) items.get(itemId);
		if (item == null)
		{
			return;
		}
		boolean shownRemoved = false;
		// This collects the items breadth-first: the list grows while it is walked, so the
		// children of each added item are found in turn. For a -> b -> c, removing a collects [a,
		// b, c].
		ArrayList removed = new ArrayList();
		removed.add(item);
		for (int i = 0; i < removed.size(); i++)
		{
			Item r = (Item) removed.get(i);
			Iterator it = items.values().iterator();
			while (it.hasNext())
			{
				Item child = (Item) it.next();
				if (child.parentId.equals(r.id))
				{
					removed.add(child);
				}
			}
		}
		for (int i = 0; i < removed.size(); i++)
		{
			Item r = (Item) removed.get(i);
			items.remove(r.id);
			if (r == selected)
			{
				shownRemoved = true;
			}
			if (r.view != null)
			{
				// Closing drops the container; an item added later with the same id gets a new
				// one.
				r.view.momlClose();
				r.view = null;
			}
		}
		if (shownRemoved)
		{
			selected = null;
			// The parent of the removed item is still in the map, because only the item and those
			// below it were removed. Since selected was cleared first, show sees no previous page
			// and shows the parent without an effect. For a removed top item nothing is shown.
			Item parent = (Item) items.get(item.parentId);
			if (parent != null)
			{
				show(parent, false);
			}
		}
	}

	public String getSelectedItem()
	{
		return selected != null ? selected.id : "";
	}

	/**
	 * Shows the item: pushed when it is not above the shown item, else popped back to.
	 */
	public void setSelectedItem(String itemId)
	{
		Item item = (Item) items.get(itemId);
		if (item == null || item == selected)
		{
			return;
		}
		// Going to an ancestor of the shown item pops with the out effect; any other item, sibling
		// or unrelated, is pushed. With a -> b -> c and b shown, selecting a pops and selecting c
		// pushes.
		show(item, !isAbove(item, selected));
	}

	public boolean canBack()
	{
		// A top item's parentId "" is never a key, so canBack is false at a top item.
		return selected != null && items.containsKey(selected.parentId);
	}

	/**
	 * Goes back to the parent of the shown item; false when the shown item is a top item.
	 */
	public boolean back()
	{
		if (!canBack())
		{
			return false;
		}
		show((Item) items.get(selected.parentId), false);
		return true;
	}

	/** Whether item is an ancestor of other. */
	private boolean isAbove(Item item, Item other)
	{
		// The walk starts at other's parent, so an item is not above itself, and a null other has
		// no ancestors.
		for (Item p = other != null ? (Item) items.get(other.parentId) : null; p != null; p = (Item) items.get(p.parentId))
		{
			if (p == item)
			{
				return true;
			}
		}
		return false;
	}

	private void show(Item item, boolean push)
	{
		Item previous = selected;
		selected = item;

		boolean created = item.view == null;
		if (created)
		{
			item.view = createView(item);
			if (item.view == null)
			{
				return;
			}
		}
		MOMLUIContainer oldView = previous != null ? previous.view : null;

		// The shown page lies above the others.
		window.bringChildToFront(item.view);
		// A container made before the window's initial update is left for that update; one made
		// after it needs its own initialUpdate.
		if (created && window.isInitialUpdated)
		{
			item.view.initialUpdate();
		}
		// The first page, and any page chosen before the window is shown, appears without effect.
		if (oldView == null || !window.isInitialUpdated)
		{
			item.view.setMomlVisibility("visible");
			if (oldView != null)
			{
				oldView.setMomlVisibility("invisible");
			}
			return;
		}

		if (push)
		{
			// The new page comes in over the one it leaves, which is hidden when it is covered.
			play(item.view, true, window.getTransitionInEffect(), new Transition(item.view, true, oldView));
		}
		else
		{
			// On a pop the target is made visible at once. The leaving page then plays its out
			// effect, and Transition hides it.
			item.view.setMomlVisibility("visible");
			if (oldView != null)
			{
				play(oldView, false, window.getTransitionOutEffect(), new Transition(oldView, false, null));
			}
		}
	}

	private MOMLUIContainer createView(Item item)
	{
		DocumentNode node = new DocumentNode();
		node.setName("CONTAINER");
		node.setChilds(new ArrayList());
		// The map is copied again so the container's node does not share the item's map.
		node.setAttrs(new HashMap(item.attributes));
		if (node.getAttrValue("layout") == null)
		{
			// The layout is bound to the parent's size unless the item sets its own.
			node.addAttr("layout", "0,0,{parent.width},{parent.height}");
		}
		// The container starts hidden; show or Transition makes it visible.
		node.addAttr("visible", "invisible");
		node.setDocumentId(window.uiElement.getDocumentId());
		node.setSrcFileInfo(window.uiElement.getFilePath(), window.uiElement.getLineNumber(), window.uiElement.getColumnNumber());

		MOMLUIFrameLayout view = window.makeUIFromElements(window, node, window.parentDataSourceId, window.parentDataSourcePos);
		// When the node does not give a MOMLUIContainer, the item is left with no view.
		if (!(view instanceof MOMLUIContainer))
		{
			return null;
		}
		view.invalidateMomlLayout();
		return (MOMLUIContainer) view;
	}

	private void play(MOMLUIContainer view, boolean isShow, String effect, Transition transition)
	{
		String type = "";
		// An empty string gives the parser's default duration. This duration is used for move
		// effects and when the effect is null.
		int duration = EffectAttrParser.parseDuration("");
		int option = 0;
		// Any colon selects the move form. A colon effect that does not start with "move" keeps
		// type "", so no effect is shown.
		if (effect != null && effect.indexOf(':') >= 0)
		{
			String direction = effect.substring(effect.indexOf(':') + 1).trim();
			if (effect.startsWith("move"))
			{
				type = "slide";
				// The options are the sides left, right, top, bottom in the order of DIRECTIONS; a page
				// that moves left comes in from the right and leaves to the left.
				int moves = Arrays.asList(DIRECTIONS).indexOf(direction);
				int[] from = { 1, 0, 3, 2 };
				// The indices are left 0, right 1, up 2, down 3, and from swaps each pair.
				// "move:left" gives option 1 on show (coming in from the right) and 0 on hide
				// (leaving to the left). "move:up" gives 3 coming in and 2 going out. An unknown
				// direction gives 0.
				option = moves < 0 ? 0 : isShow ? from[moves] : moves;
			}
		}
		else if (effect != null)
		{
			type = EffectAttrParser.parseType(effect);
			duration = EffectAttrParser.parseDuration(effect);
			option = EffectAttrParser.parseOption(effect);
		}
		EffectUtils.applyEffect(window.getWindowContext(), context.getMomlView(), window, view, isShow, type, duration, option, transition);
	}
}
