/*
 * Finds and calls component methods by name using reflection. findComponentMethod maps a script
 * name and argument count to an internal name through the component's ObjectApiInfo. It then
 * searches the declared methods of the component's class, then of each object returned by getBase,
 * up to PlaceholderUIComponent for UI components or MOMLBaseObjectComponent otherwise. It returns
 * the owning object and the Method as a pair. invokeMethod converts the arguments to that method's
 * parameter types, invokes it and returns the result.
 */
package org.fenmevex.moml.framework.pub.util;

import java.lang.reflect.Method;

import org.fenmevex.moml.core.framework.MOMLError;
import org.fenmevex.moml.core.framework.PlaceholderUIComponent;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.object.MOMLBaseObjectComponent;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponent;

public class ComponentReflect {
	public static Object[] findComponentMethod(MOMLComponent momlComp, String funcname, Object[] parameters) {
		Object[] retObj = null;
		ObjectApiInfo objApiInfo = momlComp.getObjectApiInfo();
		int paramCount = parameters.length;
		
		try {
			if (objApiInfo != null) {
				String compMethodname = objApiInfo.getInternalFuncName(funcname, paramCount);	
				
				Class theClass = momlComp.getClass();
				Class topClass;

				if (momlComp instanceof MOMLUIComponent) {
					topClass = PlaceholderUIComponent.class;
				} else {
					topClass = MOMLBaseObjectComponent.class;
				}
				
				while (theClass != null) {
					Method[] fMethods = theClass.getDeclaredMethods();
		
					for (int i = 0, len = fMethods.length; i < len; i++) {
						if (fMethods[i].getName().equals(compMethodname)) {
							// A variable-argument method matches by name alone; any other method
							// also needs exactly paramCount parameters.
							if (MOMLContext.isVariableMethod(fMethods[i])) {
								retObj = new Object[2];
								retObj[0] = momlComp;
								retObj[1] = fMethods[i];
								break;
							} else if (fMethods[i].getParameterTypes().length == paramCount) {
								retObj = new Object[2];
								retObj[0] = momlComp;
								retObj[1] = fMethods[i];
								break;
							}
						}
					}
					
					if (retObj != null)
						break;
					
					// The top class is checked, then the search stops there, even if a base object
					// exists.
					if (theClass == topClass)
						break;
					
					//  recursively find super class method
					momlComp = momlComp.getBase();
					// Moving to the base object means an inherited match returns that base object
					// in the pair, not the original component.
					theClass = momlComp.getClass();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Null when there is no API info, no match, or an exception occurs.
		return retObj;
	}
	
	public static Object invokeMethod(Object momlComp, String funcname, Object[] parameters, Method fMethod) {
		Object ret = null;

		// A null method yields a null result without any call.
		if (fMethod != null) {
			try {
//					call function
				parameters = MOMLContext.castParametersToProperTypes(fMethod, parameters);

				try {
					Object[] params = parameters;
					ret = fMethod.invoke(momlComp, params);
				} catch (Exception e) {
					String errorCode = "script.exceptionInFunction";
					String desc = "object: " + "component interface" + "." + funcname + "(" + parameters.length + " parameters" + ")\nerror: "
							+ e.getLocalizedMessage();
					MOMLError error = new MOMLError(errorCode, desc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public static boolean reflectFunction() {
		boolean ret = false;
		
		return ret;
	}
}
