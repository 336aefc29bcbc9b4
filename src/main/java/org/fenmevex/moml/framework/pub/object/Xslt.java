/*
 * Runs XSLT transformations on strings. transform compiles the stylesheet text with a
 * TransformerFactory that is created lazily for each instance, applies every parameter stored
 * through setParameter, and returns the serialized output. Parameters stay in place across
 * transform calls until clearParameters empties them. getObjectApiInfo builds the script-facing
 * method registry once per class. Any transformer exception or factory error is printed, and the
 * call returns an empty string instead.
 */
package org.fenmevex.moml.framework.pub.object;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class Xslt extends DeviceBase
{
	/**
	 * Created by the first getTransformerFactory call and then reused for every transform on this
	 * instance.
	 */
	private TransformerFactory transformerFactory = null;
	/**
	 * Stylesheet parameters shared by all later transform calls; setting an existing key replaces
	 * its value, and only clearParameters removes entries.
	 */
	private HashMap<String, String> parameters = new HashMap<String, String>();
	/**
	 * Shared by all instances and filled by the first getObjectApiInfo call.
	 */
	public static ObjectApiInfo objApiInfo = null;

	public Xslt(MOMLContext momlContext) {
		super(momlContext);
	}

	private TransformerFactory getTransformerFactory()
	{
		// The two access attributes are applied only when the factory is first built, so they hold
		// for every later transformer it compiles.
		if (transformerFactory == null) {
			transformerFactory = TransformerFactory.newInstance();
			setFactoryAttribute(transformerFactory, "http://javax.xml.XMLConstants/property/accessExternalDTD", "");
			setFactoryAttribute(transformerFactory, "http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
		}
		return transformerFactory;
	}

	private static void setFactoryAttribute(TransformerFactory factory, String name, String value)
	{
		// A factory that does not recognise an attribute throws IllegalArgumentException; the
		// trace is printed and the factory is still used without that attribute.
		try {
			factory.setAttribute(name, value);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public static ObjectApiInfo getObjectApiInfo() {
		// Registers each method name with its argument count: transform 2, setParameter 2,
		// getParameter 1, clearParameters 0.
		if (objApiInfo == null) {
			String apiVer = "1.1.8";
			String helpVer = "1.0.8";
			String apiHelpCmddescription = "";
			objApiInfo = ObjectApiInfo.createObjectApiInfo("xslt", apiVer,
					helpVer, apiHelpCmddescription, Xslt.class.getSuperclass());

			objApiInfo.registerMethod("transform", null, 2, apiVer, apiVer, apiHelpCmddescription);
			objApiInfo.registerMethod("setParameter", null, 2, apiVer, apiVer, apiHelpCmddescription);
			objApiInfo.registerMethod("getParameter", null, 1, apiVer, apiVer, apiHelpCmddescription);
			objApiInfo.registerMethod("clearParameters", null, 0, apiVer, apiVer, apiHelpCmddescription);
		}

		return objApiInfo;
	}

	public void clearParameters() {
		parameters.clear();
	}

	@Override
	public String getDefaultName() {
		return "xslt";
	}

	public String getParameter(String key) {
		// Returns null for a key that was never set or that was removed by clearParameters.
		return parameters.get(key);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String transform(String xml, String xslt)
	{
		try {
			StringWriter strwriter = new StringWriter();
			// A fresh Transformer is compiled from the stylesheet text on every call, so a change
			// in parameters or stylesheet is picked up on the next call.
			Transformer transformer = getTransformerFactory().newTransformer(new StreamSource(new StringReader(xslt)));
			Set<Map.Entry<String, String>> parameterSet = parameters.entrySet();
			for(Map.Entry<String, String> value: parameterSet){
				transformer.setParameter(value.getKey(), value.getValue());
			}
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(strwriter));

			return strwriter.toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		// Reached only after a caught failure, so callers cannot tell a failed transformation from
		// one whose output is empty.
		return "";
	}

}
