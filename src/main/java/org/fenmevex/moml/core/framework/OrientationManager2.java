/*
 * Stores orientation entries under unique names, found by exact, case-sensitive equals.
 * resolveOrientation picks a requested orientation or its opposite, depending on whether the entry
 * has an allowed list. normalizeEntries settles temporary entries against the applied ones.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.Iterator;

public final class OrientationManager2 {
	private ArrayList entries = new ArrayList();
	
	private void updateEntry(String oldName, String newName, String newValue) {
		OrientationEntry entry = this.findEntry(oldName);
		if (entry != null) {
			entry.setValue(newValue);
			entry.setName(newName);
		}
	}
	
	public final OrientationEntry findEntry(String name) {
		for (Iterator iter = this.entries.iterator(); iter.hasNext(); ) {
			OrientationEntry entry = (OrientationEntry)iter.next();
			if (entry.getName().equals(name))
				return entry;
		}
		return null;
	}

	// falls back to the other orientation when no allowed list is defined for the requested one
	public final Orientation resolveOrientation(Orientation orientation) {
		// MAX has ordinal 2, which is past the end of names, so it throws
		// ArrayIndexOutOfBoundsException.
		String entryName = OrientationEntry.names[orientation.ordinal()];
		OrientationEntry entry = this.findEntry(entryName);
		// A missing entry counts the same as one without an allowed list.
		ArrayList allowedList = entry != null ? entry.getAllowed() : null;

		if (allowedList == null) {
			// The opposite orientation is returned without checking its own entry.
			orientation = (orientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
		}
		return orientation;
	}
	
	// drops temporary entries that already have an applied one, and promotes the others
	public final void normalizeEntries() {
		OrientationEntry entry_tp = this.findEntry("tmpportrait");
		OrientationEntry entry_tl = this.findEntry("tmplandscape");
		OrientationEntry entry_p  = this.findEntry("portrait");
		OrientationEntry entry_l  = this.findEntry("landscape");
		
		// Removal runs before promotion, so a temporary entry is either dropped or renamed, never
		// both.
		if (entry_tp != null && entry_p != null)
			this.entries.remove(entry_tp);
		if (entry_tl != null && entry_l != null)
			this.entries.remove(entry_tl);
		
		// Promotion renames the temporary entry in place and sets its value to "fixed,fixed".
		if (entry_tp != null && entry_p == null)
			this.updateEntry("tmpportrait", "portrait", "fixed,fixed");
		if (entry_tl != null && entry_l == null)
			this.updateEntry("tmplandscape", "landscape", "fixed,fixed");
	}
	
	/**
	 * A duplicate name is ignored, and the first entry is kept.
	 */
	public final void addEntry(OrientationEntry entry) {
		if (this.findEntry(entry.getName()) == null)
			this.entries.add(entry);
	}
}
