/*
 * Builds a tree of MOMLElement objects from SAX parse events. startElement creates an element with
 * its local name, the source file name, the locator's line and column, and every attribute. It
 * then adds the element to the root list when it is one level deep, or links it under the element
 * on top of the stack, and pushes it. endElement pops the stack. MOML and CODAF tags are passed
 * over by both methods, so their direct children become roots. Call setSourceFileName before
 * parsing so each element records it.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.Stack;

import org.fenmevex.moml.framework.core.MOMLElement;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class MomlSaxHandler extends DefaultHandler 
{
	/**
	 * Count of open elements other than the wrapper tags; 1 means the element being opened is a
	 * root.
	 */
	private int depth = 0;
	private Stack elementStack = new Stack();

	private String sourceFileName;
	private Locator locator;
	
	public final ArrayList getRootElements()
	{
		return this.rootElements;
	}

	/**
	 * Null until startDocument runs; each new parse replaces the list, so getRootElements returns
	 * null before any parse.
	 */
	private ArrayList rootElements = null;

	public final void setSourceFileName( String name )
	{
		this.sourceFileName = name;
	}
	
	@Override
	public final void endDocument() throws SAXException 
	{
		super.endDocument();
	}

	@Override
	public final void endElement( String uri, String localName, String qName) 
	{
		if( localName.equals( "MOML" ) || localName.equals( "CODAF" )){
			return;
		}
		
		// Guards the pop so an unmatched end tag cannot drive depth below zero or pop an empty
		// stack.
		if( this.depth > 0 )
		{
			depth--;
			elementStack.pop();
		}
	}

	@Override
	public final void setDocumentLocator( Locator locator )
	{
		this.locator = locator;
		
	}
	
	@Override
	public final void startDocument() throws SAXException 
	{
		super.startDocument();

		rootElements = new ArrayList();
	}

	@Override
	public final void startElement( String uri, String localName, String qName, Attributes attributes )
    {
		// The MOML and CODAF wrapper tags are skipped, matching endElement.
		if( localName.equals( "MOML" ) || localName.equals( "CODAF" ) )
		{
			return;	
		}
		
		depth++;
		MOMLElement momlElement = new MOMLElement();

		momlElement.setName( localName );
		momlElement.setSrcFileInfo( this.sourceFileName, locator.getLineNumber(), locator.getColumnNumber() );

		
		// 몰 태그의 attribute를 읽어들인다
		for( int i = 0; i < attributes.getLength(); i++ )
		{
			momlElement.addAttr( attributes.getLocalName( i ), attributes.getValue( i ) );
		}

		// Example: for <MOML><a><b/></a></MOML>, a opens at depth 1 and goes into rootElements; b
		// opens at depth 2 and becomes a child of a, with a as its parent.
		if( 1 == depth )
		{
			rootElements.add( momlElement );
		}
		else
		{
			momlElement.setParentElement( (MOMLElement)elementStack.peek() );
			((MOMLElement)elementStack.peek()).addElement( momlElement );
		}
		
		elementStack.push( momlElement );
	}

}
