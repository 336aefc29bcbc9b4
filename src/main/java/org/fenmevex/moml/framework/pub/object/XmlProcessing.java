/*
 * Exposes the script "xmlProcessing" object. Its one registered method, groupByOrder, forwards to
 * a new XmlProcessingManager built on this object's context. The caller's CallContext is passed
 * through together with the XML path, group tag, group size and element name.
 */
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.XmlProcessingManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class XmlProcessing extends DeviceBase {
	final public static String CLASS_NAME = XmlProcessing.class.getName();	
	public final static String OBJ_NAME         = "xmlProcessing";
	public static ObjectApiInfo objApiInfo;

	public XmlProcessing(MOMLContext momlContext) {
		super(momlContext);
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			

			objApiInfo = ObjectApiInfo.createObjectApiInfo("xmlProcessing", "1.0.4", "1.0.4", "", XmlProcessing.class.getSuperclass());

			// The count of 4 matches groupByOrder's parameters that follow the CallContext.
			objApiInfo.registerMethod("groupByOrder", "groupByOrder", true, 4, "1.0.4", "1.0.4", "");
			
		}
		
		return objApiInfo;
	}

	@Override
	public String getDefaultName() {
		return "xmlProcessing"; //$NON-NLS-1$
	}
	
	/**
	 * XML 원본 데이타로부터 해당 숫자에 따른 그룹핑 결과를 리턴함
	 * @param xmlPath 저장된 xml 파일이름
	 * @param groupPath 그룹화 하고 싶은 태그 명
	 * @return 그룹핑 XML String
	 */
	public String groupByOrder(CallContext caller, String xmlPath, String groupPath, int pGroupSize, String elementName){
		XmlProcessingManager xmlProcessingManager = new XmlProcessingManager(getMomlContext());
		
		return xmlProcessingManager.groupByOrder(caller, xmlPath, groupPath, pGroupSize, elementName);
	}
}
