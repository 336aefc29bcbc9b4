/*
 * Keeps a map from group id to an ordered list of buttons. Each button holds its index and a
 * reference back to this manager, and notifySelected uses that index to check exactly one button.
 * Indices are renumbered when a button is removed, so a button's index always equals its list
 * position.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.framework.pub.ui.MOMLUIRadioButton;

/**
 * Radio button groups of one engine (MomlEngine.getRadioManager()). The buttons of a group are
 * kept in the order they joined; a button's mIndex is its place in its group, and selecting it
 * checks it and unchecks every other button of the group, so a group has at most one choice.
 */
public class RadioManager {
	/**
	 * Raw map of group id to an ArrayList of MOMLUIRadioButton. A group that loses its last button
	 * is removed from the map.
	 */
	private HashMap groups = new HashMap();

	/**
	 * Puts the button at the end of the group and makes it report its selection here. A button
	 * already in the group keeps its place.
	 */
	public void addRadioButton(String groupId, MOMLUIRadioButton button) {
		if (groupId == null || button == null) {
			return;
		}
		ArrayList group = (ArrayList) groups.get(groupId);
		if (group == null) {
			group = new ArrayList();
			groups.put(groupId, group);
		}
		if (!group.contains(button)) {
			group.add(button);
		}
		// Recomputed even for a button that was already in the group, so adding it again restores
		// a stale index.
		button.mIndex = group.indexOf(button);
		button.mRadioEventUIListener = this;
	}

	/**
	 * Takes the button out of the group; the buttons after it move up one place.
	 */
	public void removeRadioButton(String groupId, MOMLUIRadioButton button) {
		if (groupId == null) {
			return;
		}
		ArrayList group = (ArrayList) groups.get(groupId);
		if (group == null || !group.remove(button)) {
			return;
		}
		// The empty group is dropped from the map, and the renumbering loop below then has nothing
		// to do.
		if (group.isEmpty()) {
			groups.remove(groupId);
		}
		for (int i = 0; i < group.size(); i++) {
			((MOMLUIRadioButton) group.get(i)).mIndex = i;
		}
	}

	/**
	 * The button at index was selected: it is checked and the others of the group are not.
	 */
	public void notifySelected(String groupId, int index) {
		ArrayList group = (ArrayList) groups.get(groupId);
		// An unknown group, or an index outside the list, is ignored and every button stays as it
		// was.
		if (group == null || index < 0 || index >= group.size()) {
			return;
		}
		// Exactly one button is set to checked. Index 1 in a group of three checks the second
		// button and unchecks the first and the third.
		for (int i = 0; i < group.size(); i++) {
			((MOMLUIRadioButton) group.get(i)).setChecked(i == index);
		}
	}
}
