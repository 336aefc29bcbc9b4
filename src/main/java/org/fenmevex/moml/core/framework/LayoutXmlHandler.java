/*
 * Builds a DocumentNode tree from SAX parse events and attaches it under the given container. The
 * moml root tag is skipped, and every other element becomes a node with an upper-case name. Each
 * node carries its attributes, plus isWebViewOverlay set to true and the container's document id
 * and source position. A stack of open nodes gives each element its parent, and depth counts the
 * open elements other than the root.
 */
package org.fenmevex.moml.core.framework;

import java.util.Locale;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class LayoutXmlHandler extends DefaultHandler
{
	private Stack elementStack = new Stack();

	private DocumentNode layoutNode;

	private int depth = 0;

	private DocumentNode container;

	private String className;

	/**
	 * Constructs new handler
	 * 
	 * @param className The class of the created layout.
	 * @param container Document Object Tree structure
	 */
	public LayoutXmlHandler(String className, DocumentNode container)
	{
		this.container = container;
		this.className = className;
	}

	/**
	 * Every element at depth 1 calls this, so each top-level element gets its own LAYOUT node,
	 * with class set to className, added to the container. layoutNode holds the most recent one.
	 */
	private void createLayoutNode()
	{
		layoutNode = new DocumentNode();
		layoutNode.setName("LAYOUT");
		layoutNode.setDocumentId(this.container.getDocumentId());
		layoutNode.setSrcFileInfo(this.container.getFilePath(),
								  this.container.getLineNumber(),
								  this.container.getColumnNumber());
		layoutNode.addAttr("class", this.className);
		container.addElement(layoutNode);
}

	/**
	 * Refer to the Root Element (Layout).
	 * 
	 * @return The Layout Element.
	 */
	public final DocumentNode getLayoutNode()
	{
		return this.layoutNode;
	}

	@Override
	public final void endDocument() throws SAXException
	{
		super.endDocument();
	}

	@Override
	public final void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		// The skipped moml root never raised depth, so when its end tag arrives depth is 0 and
		// nothing is popped.
		if (this.depth > 0)
		{
			--this.depth;
			this.elementStack.pop();
		}
	}

	@Override
	public final void startDocument() throws SAXException
	{
		super.startDocument();
	}

	@Override
	public final void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
	{
		super.startElement(uri, localName, name, atts);

		if (!localName.equals("moml"))
		{
			++this.depth;

			final DocumentNode element = new DocumentNode();
			// Locale.US keeps the upper-casing independent of the device locale.
			element.setName(localName.toUpperCase(Locale.US));
			element.setDocumentId(this.container.getDocumentId());
			element.setSrcFileInfo(this.container.getFilePath(),
								   this.container.getLineNumber(),
								   this.container.getColumnNumber());
			
			// Processing attributes
			for (int i = 0; i < atts.getLength(); ++i)
			{
				element.addAttr(atts.getLocalName(i), atts.getValue(i));
			}
			element.addAttr("isWebViewOverlay", "true");
			
			// Example: for <moml><a><b/></a></moml>, a arrives at depth 1 and goes under a new
			// LAYOUT node, then b arrives at depth 2 and goes under a, which is the top of the
			// stack.
			if (1 == this.depth)
			{
				createLayoutNode();
				this.layoutNode.addElement(element);
			}
			else
			{
				DocumentNode dn = (DocumentNode)this.elementStack.peek();
				dn.addElement(element);
			}
			this.elementStack.push(element);
		}
	}
}
