/*
 * Holds the one CalendarListener that CalendarAdapter looks up at each click, so the listener can
 * be set or swapped later.
 */
package org.fenmevex.moml.core.framework;

public final class CalendarListenerHolder {
	private CalendarListener listener; 
	
	public CalendarListenerHolder() {
		new CalendarDataSource();
	}
	
	public final CalendarListener getListener() {
		return this.listener;
	}
	
	public final void setListener(CalendarListener l) {
		this.listener = l;
	}
}
