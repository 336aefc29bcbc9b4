/*
 * Holds one list row as a fixed pair, the record's element and its row view, together with a
 * pending flag that can be changed. The flag starts true exactly when a view exists. After that,
 * only setPending changes it.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * One row of a data source list (MOMLUIList): the element made for the row's record and the row
 * view built from it.
 *
 * A row with a view is pending: its visibility follows the list's, and it gets each visibility
 * pass of the list unless it lies outside the rows the list view shows. A record no item template
 * matches has no view and is never pending.
 */
public final class RequestResult
{
	/** The element of a row and the view built from it. */
	public static final class Item
	{
		private DocumentNode element;
		private MOMLUIFrameLayout layout;

		Item(DocumentNode element, MOMLUIFrameLayout layout)
		{
			this.element = element;
			this.layout = layout;
		}

		public DocumentNode getElement()
		{
			return element;
		}

		/** The row view: a WINDOW holding one CONTAINER with the template's children; or null. */
		public MOMLUIFrameLayout getLayout()
		{
			return layout;
		}
	}

	private Item item;
	private boolean pending;

	public RequestResult(DocumentNode element, MOMLUIFrameLayout layout)
	{
		item = new Item(element, layout);
		// A null layout means no item template matched, so that row starts not pending. setPending
		// can still set the flag later.
		pending = layout != null;
	}

	public Item getItem()
	{
		return item;
	}

	public boolean isPending()
	{
		return pending;
	}

	public void setPending(boolean pending)
	{
		this.pending = pending;
	}
}
