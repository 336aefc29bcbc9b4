/*
 * Parses an MOML UI document into a target container on a background thread. requestUIXMLParser
 * first resolves the target id to a container, reporting ui.invalidTarget and stopping when the id
 * is empty or no MOMLUIContainer is found. It then builds a SAX reader with external entities
 * turned off and namespace processing on, attaches an MOMLDocumentHandler and hands the reader and
 * stream to an XmlParseTask thread. Only setup failures are handled here, and on failure a
 * container found by the second lookup is closed.
 */
package org.fenmevex.moml.framework.pub.core;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.fenmevex.moml.core.framework.ContainerResolver;
import org.fenmevex.moml.core.framework.MOMLDocumentHandler;
import org.fenmevex.moml.core.framework.MOMLError;
import org.fenmevex.moml.core.framework.NativeDownloadHandler;
import org.fenmevex.moml.core.framework.XmlParseTask;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MOMLRequestUI {
	/**
	 * Inline XML (text starting with "<") has no URL of its own, so one is built from the
	 * container: document URL a.xml and id main give a.xml#main.src. Any other source is returned
	 * unchanged, and a null source throws.
	 */
	private static String resolveRequestSource(MOMLUIContainer container, String sSource) {
		if (sSource.startsWith("<"))
			return container.getDocumentUrl() + "#" + container.id + ".src";
		return sSource;
	}

	/**
	 * A parser may reject a feature it does not know; the SAXException is swallowed so
	 * configuration goes on with that parser's default.
	 */
	private static void setFeatureIfSupported(XMLReader parser, String name, boolean value) {
		try {
			parser.setFeature(name, value);
		} catch (SAXException e) {
			// feature not available on this parser
		}
	}

	/**
	 * Every external entity and external DTD is answered with empty input, so parsing never reads
	 * anything beyond the given stream.
	 */
	private static void disableExternalEntities(XMLReader parser) {
		setFeatureIfSupported(parser, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(parser, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureIfSupported(parser, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
	}

	public void requestUIXMLParser(final MOMLContext momlContext,
			CallContext callContext, final String reqStr, String targetId,
			InputStream is, final DownLoadNativeListener downListener) 
	{
		if (null == targetId || targetId.equals(""))
		{
			MOMLError err = new MOMLError("ui.invalidTarget", targetId) ;
			momlContext.getErrorManager().reportError(err) ;
			return;
		}
		
		// Set only when the target came from the second lookup, so that only such a container is
		// closed if setup fails.
		boolean requestedOnTheFly = false;
		
		MOMLUIFrameLayout targetContainer = momlContext.getMomlViewInternal().getRootContainer(); // Fetch default container
		
		// find target
		if (callContext != null)
		{
			momlContext.getUIManager();
			// The first lookup passes false; only if it finds nothing is the lookup repeated with
			// true.
			targetContainer = ContainerResolver.findContainer(callContext, targetId, false);
			if (targetContainer == null)
			{
				momlContext.getUIManager();
				targetContainer = ContainerResolver.findContainer(callContext, targetId, true);	
				if (targetContainer != null)
					requestedOnTheFly = true;
			}
		}
		
		// Without a call context the root container is checked; a null from either lookup also
		// fails this test.
		if (!(targetContainer instanceof MOMLUIContainer))
		{
			MOMLError err = new MOMLError("ui.invalidTarget", targetId) ;
			momlContext.getErrorManager().reportError(err) ;
			return;
		}
				
		MOMLUIContainer container = (MOMLUIContainer)targetContainer;
		
		boolean bSuccessful = true;
		try {
			XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader() ;
			disableExternalEntities(parser);
			// The handlers read localName, which needs namespace processing; Android's parser has
			// it on by default, a desktop JVM's parser off.
			setFeatureIfSupported(parser, "http://xml.org/sax/features/namespaces", true);
			
			String containerUrl = resolveRequestSource(container, reqStr);
			
			parser.setContentHandler(
					new MOMLDocumentHandler(momlContext, callContext, targetContainer, 
							containerUrl, 
							new NativeDownloadHandler(momlContext, downListener)));
			// Parsing runs on its own thread, so this method returns before the document is read,
			// and errors raised during parsing never reach the catch blocks below.
			new Thread(new XmlParseTask(parser, is, momlContext, reqStr, requestedOnTheFly, container)).start();
		}catch(ParserConfigurationException e)
		{
			MOMLError.report(momlContext, "unknown", e.getMessage());
			e.printStackTrace();
			bSuccessful = false;
		}catch (SAXException e) {
			MOMLError.report(momlContext, "xml.parse", e.getMessage());
			e.printStackTrace();
			bSuccessful = false;			
		} catch (Exception e) {
			e.printStackTrace();
			bSuccessful = false;			
		}
		
		if (!bSuccessful)
		{
			if (requestedOnTheFly)
				container.close();
		}
	}
}
