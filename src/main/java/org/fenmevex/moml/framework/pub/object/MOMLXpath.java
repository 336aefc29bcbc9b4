/*
 * Exposes the script "xpath" object as a thin layer that forwards each call to a fresh
 * XpathManager. The calls without a data source path use the context id captured at construction,
 * while the Ex variants pass the whole MOMLContext and the caller instead. getObjectApiInfo maps
 * script names such as evaluate onto the get-prefixed Java methods. getNode is the only method
 * that evaluates XPath itself, through the standard javax.xml.xpath API.
 */
package org.fenmevex.moml.framework.pub.object;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLXpath extends DeviceBase {

	final public static String CLASS_NAME = MOMLXpath.class.getName();
	public final static String OBJ_NAME = "xpath";
	public static ObjectApiInfo objApiInfo;
	
	/**
	 * Read from the context once, in the constructor; the non-Ex calls address XpathManager by
	 * this id.
	 */
	private final String contextId;
	
	public MOMLXpath(MOMLContext momlContext) {
		super(momlContext);
		contextId = getMomlContext().getId();
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {

			objApiInfo = ObjectApiInfo.createObjectApiInfo("xpath", "1.0.2", "1.0.2", "", MOMLXpath.class.getSuperclass());
			objApiInfo.registerMethod("evaluate", "getEvaluate", true, 1, "1.0.2", "1.0.2", "");

			objApiInfo.registerMethod("position", "getPosition", true, 0, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("count", "getCount", true, 1,  "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("evaluateEx", "getEvaluateEx", true, 2, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("xmlData", null, true, 1, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("xmlDataEx", null, true, 2, "1.0.2", "1.0.2", "");
		}
		
		return objApiInfo;
	}

	/**
	 *  xpathStr에 해당하는 노드의 숫자 리턴
	 */
	public int getCount(CallContext caller, String xpathStr) {
		XpathManager pxm = new XpathManager();
		return pxm.xpathNodeCount(contextId, xpathStr);		
	}

	/**
	 *	getEvaluate(<path>) -> evaluate
	 */
	public String getEvaluate(CallContext caller, String expr) {
		String rStr = "";
		XpathManager pxm = new XpathManager();
		// A null result from XpathManager becomes the empty string.
		if (null != (rStr = pxm.xpathEvaluate(contextId, expr)))
			return rStr;
		return "";
	}	

	/**
	 *	getEvaluateEx([<dataSourcePath>], <path>)
	 */
	public String getEvaluateEx(CallContext caller, String data, String absXpath) {
		String rStr = "";
		String dataSourcePath = data;
		String expr = absXpath;
		
		// Input beginning with '<' is treated as literal XML text and evaluated directly. Anything
		// else is taken as a data source path and resolved with the caller.
		if (dataSourcePath.startsWith("<")){
			/*input이 xml 인 경우*/
			XpathManager pxm = new XpathManager();
			rStr = pxm.getValue(getMomlContext(), dataSourcePath, expr);
			return rStr;
		}
		else{
			XpathManager pxm = new XpathManager();
			if (null != (rStr = pxm.xpathEvaluateEx(getMomlContext(), caller, dataSourcePath, expr)))
				return rStr;
		}
		
		return "";	
	}
	
	/**
	 * 주어진 노드에서 xpath에 해당하는 노드를 리턴. 공식 API에는 등록되어 있지 않음.
	 */
	public Object getNode(Object node, String xpath ) {
		Object obj = null;

		try {

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpathObj = factory.newXPath();
			// The result is the first matching node, or null when nothing matches. An invalid
			// expression is printed and also gives null.
			obj = xpathObj.evaluate(xpath, node, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return obj;	

	}

	/**
	 *  현재 노드의 위치를 리턴.
	 *  int getPosition() 
	 */
	public int getPosition(CallContext caller ) {
		XpathManager pxm = new XpathManager();
		return pxm.xpathNodePosition(contextId);
	}
	
	/**
	 *	xmlData([<path>]) 
	 *  return은 String
	 * */
	public String xmlData(CallContext caller, String path) {
		XpathManager pxm = new XpathManager();
		return pxm.xpathNodeStr(contextId, path);
	}
	
	
	/**
	 *  xmlDataEx(<dataSourcePath>,[<path>])
	 *  return은 String
	 */
	public String xmlDataEx(CallContext caller, String dataSourcePath, String path) {
		XpathManager pxm = new XpathManager();
		return pxm.xpathNodeStrEx(getMomlContext(),caller, dataSourcePath, path);
	}

	@Override
	public String getDefaultName() {
		return "xpath"; //$NON-NLS-1$
	}	

}
