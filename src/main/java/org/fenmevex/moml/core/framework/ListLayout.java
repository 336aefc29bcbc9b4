/*
 * Pairs one LISTLAYOUT element with its position among the LIST2's children. The condition is read
 * from the element each time it is asked for, not stored.
 */
package org.fenmevex.moml.core.framework;

/**
 * A LISTLAYOUT child of a LIST2: the template of the rows it is chosen for. A row takes the first
 * LISTLAYOUT whose condition is true for its record, else the first without a condition.
 */
public final class ListLayout
{
	private DocumentNode element;
	private int index;

	/**
	 * @param element the LISTLAYOUT element
	 * @param index its position among all children of the LIST2 element
	 */
	public ListLayout(DocumentNode element, int index)
	{
		this.element = element;
		this.index = index;
	}

	public DocumentNode getElement()
	{
		return element;
	}

	public int getIndex()
	{
		return index;
	}

	public String getCondition()
	{
		return element.getAttrValue("condition");
	}
}
