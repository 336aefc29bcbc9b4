/*
 * Turns JSON text into an XML document for scripts through the "json" API, whose single entry
 * toXml is served by convertJsonToXml. The input is parsed into JsonData, converted by
 * JsonXmlConverter and placed inside a DATA root that follows an XML declaration.
 */
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.core.framework.JsonParseException;
import org.fenmevex.moml.core.framework.JsonData;
import org.fenmevex.moml.core.framework.JsonXmlConverter;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/***
 * JSON 클래스
 *
 */
public class MOMLJson extends DeviceBase {
	
	public static final String CLASS_NAME = MOMLJson.class.getName();
	public static final String TAG = "MOMLJson";
	
	/**
	 * object api 정보
	 */
	public static ObjectApiInfo objApiInfo = null;
	
	public MOMLJson(MOMLContext momlContext) {
		super(momlContext);
	}
	
	/**
	 * ObjectApiInfo 를 resurn 한다.
	 *  
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("json",	//api 이름
					"1.1.0",
					"1.1.0",
					"",
					MOMLJson.class.getSuperclass());

			objApiInfo.registerMethod("toXml", "convertJsonToXml", 1, "1.1.0", "1.1.0", "");
		}
		return objApiInfo;
	}
	

	/**
	 * json 문자열을 xml로 변환한다
	 * @param strJson 
	 * @return xml
	 */

	public String convertJsonToXml(String strJson) {

		String xml = "";
		// A null or empty input returns "" with no declaration or DATA root.
		if(strJson != null && !strJson.equals("")) {
			StringBuffer outXml = new StringBuffer("");
			
			//태그로 감싸져 있으면 태그 안쪽 문자열만 사용한다
			if(strJson.startsWith("<")) {
				// JSON wrapped in a tag is unwrapped first: for "<r>{"a":1}</r>" the text after
				// the first ">" is kept up to the next "<", leaving {"a":1}.
				String xmlSplit = strJson.substring(strJson.indexOf(">")+1, strJson.length());
				xmlSplit = xmlSplit.substring(0, xmlSplit.indexOf("<"));
				strJson = xmlSplit;
			}
					
			outXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			outXml.append("<DATA>");
			
			JsonData json = null;
			try {
				json = new JsonData(strJson);
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
			
			// Parse and conversion errors are only printed, so the result still begins with the
			// declaration and ends with the closing DATA tag instead of throwing.
			try {
				outXml.append(JsonXmlConverter.toXml(json));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			outXml.append("</DATA>");	
			xml = outXml.toString();
		}
		
		return xml;
		
	}

	@Override
	public String getDefaultName() {
		return "json";
	}
}
