/*
 * Routes script calls coming in through callObjectFunctionForJni to Java objects by reflection,
 * and gives scripts access to resources, permissions and error reporting. Each call is tried in
 * order: the object's own callObjectFunction, then a script function on a component when its API
 * info lists the name for that argument count, then a public method found through ObjectApiInfo,
 * and last a generic attribute getter or setter. Failures are reported as MOMLError entries to the
 * context that MOMLContextManager holds under this engine's getId(). The result is a
 * JniResultKeys.RESULT_LENGTH array whose slot 0 starts at 0 and is filled by setRetValue.
 */
package org.fenmevex.moml.framework.pub.core;

import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.ContainerResolver;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.JniResultKeys;
import org.fenmevex.moml.core.framework.LayoutValueResolver;
import org.fenmevex.moml.core.framework.MOMLError;
import org.fenmevex.moml.core.framework.MomlEngine;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.ReflectionCache;
import org.fenmevex.moml.core.framework.ScreenHost;
import org.fenmevex.moml.framework.pub.object.MOMLObjectComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponentWindow;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLContext extends MomlEngine
{
	public MOMLContext (Context context, ScreenHost internal) {
		super(context, internal);
		// Kept so getResourceString can look up string resources in the app's package.
		this.context = context;
	}
	
	/**
	 * Runs a component's script function through its callFunction(String, Object[]) method, with
	 * arguments cast by componentCastParametersToProperTypes for funcName. Returns null when the
	 * class has no such method or the call fails; a failure is reported as
	 * "script.exceptionInFunction".
	 */
	private Object invokeScriptFunction (Object comp, String funcName, Object[] parameters)
	{
		Class<?> clz = comp.getClass();
		
		Object result = null;
		try {
			Method m = ReflectionCache.getCachedMethod(clz, null, "callFunction", new Class<?>[] { String.class, Object[].class });
			if (m != null) {
				Object[] cParams = componentCastParametersToProperTypes(m, parameters, funcName);

				result = m.invoke(comp, cParams);
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			
			// The InvocationTargetException wraps what the script function threw, so its message
			// is preferred. When that message is null, toString() is used so the report still
			// names the exception class.
			Throwable te = e.getTargetException();				
			String msg = e.getMessage();
			if (te != null) {
				msg = te.getMessage();
				if (msg == null) {
					msg = te.toString();
				}
			}			
			
			String detail = "object: " + describeObject(comp) + "." + funcName + "(" + parameters.length + " parameters)" + "\n" + "error: " + msg;
			
			// The error goes to the context registered under this engine's id in
			// MOMLContextManager.
			MOMLContextManager.getInstance().getMomlContext(getId()).getErrorManager().reportError(new MOMLError("script.exceptionInFunction", detail));
		} catch (Exception e) {
			e.printStackTrace();
			
			String detail = "object: " + describeObject(comp) + "." + funcName + "(" + parameters.length + " parameters)" + "\n" + "error: " + e.getMessage();
			
			MOMLContextManager.getInstance().getMomlContext(getId()).getErrorManager().reportError(new MOMLError("script.exceptionInFunction", detail));
		}
		
		return result;
	}

	/**
	 * Builds the label used in error reports: a device's name, a frame layout's element name
	 * followed by its full id in parentheses (for example "name(fullId)"), or otherwise the class
	 * name.
	 */
	private static String describeObject (Object obj)
	{
		String s;
		if (obj instanceof DeviceBase) {
			s = ((DeviceBase)obj).getName();
		} else if (obj instanceof MOMLUIFrameLayout) {
			s = ((MOMLUIFrameLayout) obj).uiElement.getName() + "(" + ((MOMLUIFrameLayout)obj).getFullId() + ")";
		} else {
			s = obj.getClass().getName();
		}
		return s;
	}
	
	/**
	 * Fallback for names that match no method. Returns true only when setAttrValue or getAttrValue
	 * was found and invoked without an exception, and writes its value into result through
	 * setRetValue.
	 */
	private boolean trySetOrGetAttr (Object element, String methodName, Object[] ret, Object[] parameters, Object[] result)
	{
		Object retValue = null;
		boolean found = false;
		
		Class<?> clz = element.getClass();
		
		Method method = null;
		try {
			// Both forms require zero return slots. The setter form also needs a name starting
			// with "set" and exactly one argument. The getter form needs no arguments, so a call
			// with return slots never reaches this fallback.
			if (methodName.startsWith("set") && parameters.length == 1 && ret.length == 0) {
				method = ReflectionCache.getCachedMethod(clz, null, "setAttrValue", new Class<?>[] { String.class, String.class });
			} else if (parameters.length == 0 && ret.length == 0) {
				method = ReflectionCache.getCachedMethod(clz, null, "getAttrValue", new Class<?>[] { String.class });
			}
		} catch (Exception e) {
		}

		// A lookup exception is swallowed above, which leaves method null, so the method returns
		// false and the caller reports methodNotFound.
		if (method != null) {
			try {
				if (methodName.startsWith("set"))
					retValue = method.invoke(element, new Object[] { methodName.substring(3, 4).toLowerCase(Locale.US) + methodName.substring(4, methodName.length()), castParameter(String.class, parameters[0]) });
				else 
					retValue = method.invoke(element, new Object[] { methodName });
				setRetValue(result, retValue, ret);
				found = true;
			} catch (Exception e) {
				e.printStackTrace();
				
				String detail = "object: " + describeObject(element) + "." + methodName + "(" + parameters.length + " parameters)" + "\n" + "error: " + e.getLocalizedMessage();
				
				MOMLContextManager.getInstance().getMomlContext(getId()).getErrorManager().reportError(new MOMLError("script.exceptionInFunction", detail));
			}
		}
		return found;
	}
	
	private Object[] callObjectFunctionInternal (CallContext cc, Object element, String methodName, Object[] ret, Object[] parameters)
	{
		boolean processed = false;
		// Slot 0 is set to 0 before any attempt, so a call that is never handled still returns a
		// well-formed array.
		Object[] result = new Object[JniResultKeys.RESULT_LENGTH];
		result[0] = 0;
		try {
			// When the caller sent only return slots and an empty parameter array, the return
			// values are copied into parameters.
			if (ret != null && parameters != null && ret.length > 0 && parameters.length == 0) {
				parameters = new Object[ret.length];
				for (int i = 0; i < ret.length; i++) {
					parameters[i] = ret[i];
				}
			}
			
			// call internal function first
			Method m = ReflectionCache.getCachedMethod(element.getClass(), null, "callObjectFunction", new Class<?>[] { String.class, FunctionHandler.Return.class, Object[].class });
			// The element's own callObjectFunction answers with a Boolean telling whether it
			// handled the name, and it writes any return value into r.
			if (m != null) {
				FunctionHandler.Return r = new FunctionHandler.Return();
				Object result2 = m.invoke(element, methodName, r, parameters);
				processed = (Boolean)result2;
				setRetValue(result, r.value, ret);
			}
			if (!processed) {
				// if can not find, call public function
				if (element instanceof MOMLUIComponentWindow || element instanceof MOMLObjectComponent) {
					// component
					ObjectApiInfo objectApiInfo = getComponentObjectApiInfo(element);
					// The script function is used only when the API info maps this name with this
					// argument count. Otherwise control falls through to the public-method lookup
					// below.
					if (objectApiInfo.getInternalFuncName(methodName, parameters.length) != null) {
						// try to call script function
						setRetValue(result, invokeScriptFunction(element, methodName, parameters), ret);
						return result;
					}
				}

				ObjectApiInfo objectApiInfo = getObjectApiInfo(element);
				
				Method method = findMethod(element, methodName, objectApiInfo, parameters.length);
				
				// call public functions
				result = invokeResolvedMethod(cc, element, methodName, ret, parameters, method);
			}
		} catch (Exception e) {
			// An exception here is only printed, and the result built so far is returned.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Invokes a resolved public method and reports failures with the script's source location.
	 * When method is null it tries the attribute fallback and then reports
	 * "script.methodNotFound".
	 */
	private Object[] invokeResolvedMethod (CallContext cc, Object element,
			String methodName, Object[] ret, Object[] parameters,
			Method method) {
		Object[] result = new Object[JniResultKeys.RESULT_LENGTH];
		result[0] = 0;
		if (method != null) {
			try {
				// check if the function takes the call context as its first parameter
				final Class<?>[] paramtypes = method.getParameterTypes();

				// For example, the script arguments [a, b] become [cc, a, b] when the method's
				// first parameter is a CallContext.
				parameters = (paramtypes.length > 0 && paramtypes[0] == CallContext.class) ? getParametersWithCallContext(this, cc, parameters)
						: parameters;
				Object[] cParameters = castParametersToProperTypes(method,
						parameters);
				Object retValue = null;
				try {
					// An exception thrown by the method is reported, not rethrown. retValue stays
					// null and is still written through setRetValue.
					retValue = method.invoke(element, cParameters);
				} catch (Exception e) {
					// The message falls back from the localized message to the plain message and
					// then to the cause's toString(). Reflection exceptions often carry the useful
					// text only in the cause.
					String msg = e.getLocalizedMessage();
					if (MOMLMisc.isNotEmpty(msg) == false)
						msg = e.getMessage();

					if (MOMLMisc.isNotEmpty(msg) == false)
						msg = e.getCause().toString();

					String detail = cc.getSrcFileInfo() + ": "
							+ describeObject(element) + "." + methodName + "("
							+ cParameters.length + " parameters)" + "\n"
							+ "error: " + msg;

					MOMLContextManager.getInstance().getMomlContext(getId()).getErrorManager()
							.reportError(new MOMLError("script.exceptionInFunction", detail));
				}
				setRetValue(result, retValue, ret);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// The attribute fallback runs first, and methodNotFound is reported only when that
				// fallback finds nothing.
				if (trySetOrGetAttr(element, methodName, ret, parameters, result)) {
					return result;
				}
				String detail = cc.getSrcFileInfo() + ": "
						+ describeObject(element) + "." + methodName + "("
						+ parameters.length + " parameters)";
				MOMLContextManager.getInstance().getMomlContext(getId()).getErrorManager()
						.reportError(new MOMLError("script.methodNotFound", detail));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static Object[] castParametersToProperTypes (Method fMethod, Object[] parameters)
	{
		return MomlEngine.castParametersToProperTypes(fMethod, parameters);
	}
	
	// returns 1 for a listed test device, 0 for any other device and 2 when the base class is missing
	public static int checkDevice (Context context) {
		// Entries are compared for exact equality against the device's ANDROID_ID.
		String[] devs = {
						  "fed2dcc4fdf466a8",
						  "afd406d9742c1fbe",
						  "1990a8ef706531b0",
						  "1b54b21b017f1e01",
						  "3b4b4bc755ad10c1",
						  "270947fe55b7b358",
						  "7edb4fc98099eb8e",
						  "57bb359f871f13f",
						  "8b1aec2738ef861e",
						  "9774d56d682e549c",
						  "9a807bd67f3f7d21",
						  "c3d884c38321c993",
						  "d4fea2ea7f1d3fed",
						  "68bcc49fdfbd1987",
						  "53cda7e00074feb6",
						  "b6fad4c9483ae3db",
						  "fe95374d9585f9da",
						  "20677bb89f60f843",
						  "818c123d0338e4ca",						  
						  "2905dc61dc8fa538",
						  "ec3ec3c978d641ad",
						  "6964c92ca13f7b93",
						  "65a7c4d9aad03e5a"
		};
		
		// Whether the class named from the package prefix plus baseClassName loads decides between
		// result 2 and the device check. Any exception from Class.forName leaves clz null.
		Class<?> clz = null;
		try {
			clz = Class.forName("org.fenmevex.moml.framework.core." + baseClassName);
		} catch (Exception e) {
		}
		
		if (clz != null) {
			// A null or empty ANDROID_ID yields 0 without scanning the list.
			String id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			if (MOMLMisc.isNotEmpty(id)) {
				for (int i = 0; i < devs.length; i++) {
					if (id.equals(devs[i]))
						return 1;
				}
			}
			return 0;
		}
		return 2;
	}
	
	public static Method findMethod (Object obj, String function, ObjectApiInfo apiInfo, int parameterCount)
	{
		return MomlEngine.findMethod(obj, function, apiInfo, parameterCount);
	}
	
	/**
	 * Returns a new array one longer than parameters with callContext in slot 0. For example, two
	 * arguments give a three-element array.
	 */
	public static Object[] getParametersWithCallContext (MOMLContext momlContext, CallContext callContext, Object[] parameters)
	{
		int count = parameters.length + 1;
		Object[] result = new Object[count];
		result[0] = callContext;
		for (int i = 1; i < count; i++) {
			result[i] = parameters[i - 1];
		}
		return result;
	}
	
	/**
	 * Sets bit 1 in the control's function call type for the duration of the call and then
	 * restores the previous value, so outer flags survive nested calls. For example, type 2
	 * becomes 3 during the call and returns to 2 afterwards. The restore relies on
	 * callObjectFunctionInternal catching its own exceptions.
	 */
	public Object[] callObjectFunctionForJni (CallContext cc, Object element, String methodName, Object[] ret, Object[] parameters)
	{
		final BaseControl component = element instanceof BaseControl ? (BaseControl)element : null;
		final int functionCallType = component != null ? component.getFunctionCallType() : 0;
		if (component != null)
			component.setFunctionCallType(functionCallType | 1);
		
		final Object[] result = callObjectFunctionInternal(cc, element, methodName, ret, parameters);
		
		if (component != null) 
			component.setFunctionCallType(functionCallType);
		
		return result;
	}

	public MOMLUIFrameLayout findByMOMLViewForJni (CallContext cc, String id)
	{
		MOMLUIFrameLayout view = null;
		try {
			// Ids starting with "root" name root layouts. Any other id is resolved relative to the
			// caller's CallContext, and a failure gives null.
			if (id.startsWith("root")) {
				view = this.getUIManager().findRootLayout(id);
			} else {
				view = this.getUIManager().resolve(cc, id, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			view = null;
		}

		return view;
	}
	
	public String getPermissionStatus (String permission)
	{
		return this.getPermissionManager().getPermissionStatus(permission);
	}
	
	public ResourceManager getResourceManager () 
	{
		return this.getResFileManager();
	}
	
	public String getResourceString (String name, String defaultValue)
	{
		String ret = defaultValue;
		try {
			// For an unknown name getIdentifier returns 0, getString then throws, and defaultValue
			// is returned.
			int id = this.context.getResources().getIdentifier(name, "string", context.getPackageName());
			ret = this.context.getResources().getString(id);
		} catch (Exception e) {
			// do nothing
		}
		return ret;
	}
	
	public int nativeShowErrorMessage (String errorCode, String errorMessage, String platformErrorMessage)
	{
		return this.getErrorManager().reportError(new MOMLError(errorCode, errorMessage, platformErrorMessage));
	}
	
	public boolean requestPermission (String permission, String platformErrorMessage)
	{
		return this.getPermissionManager().requestPermission(permission, platformErrorMessage);
	}
	
	public boolean requestPermissions (String[] permission, String platformErrorMessage)
	{
		return this.getPermissionManager().requestPermissions(permission, platformErrorMessage);
	}
	
	public int setDeprecatedError (String oldMethod, String newMethod)
	{
		return this.getErrorManager().reportDeprecated(oldMethod, newMethod);
	}
	
	public void setError (String errorCode, String errorMessage, String platformErrorMessage)
	{
		// The current call context of the script bridge supplies the source location. When no call
		// is in progress it is null, and no prefix is added.
		CallContext cc = AgateScriptBridge.getCurrentCallContext();
		setError(errorCode, errorMessage, platformErrorMessage, (cc != null)? cc.getSrcFileInfo(): null);
	}
	
	public void setError (String errorCode, String errorMessage, String platformErrorMessage, String srcFileInfo)
	{
		// Prefixes the message as "srcFileInfo: message" only when the source information is
		// non-empty.
		if (MOMLMisc.isNotEmpty(srcFileInfo))
			platformErrorMessage = srcFileInfo + ": " + platformErrorMessage;
		
		this.getErrorManager().reportError(new MOMLError(errorCode, errorMessage, platformErrorMessage));
	}
	
	@Override
	public LayoutValueResolver getActionHistoryManager () {
		return super.getActionHistoryManager();
	}
	
	@Override
	public ContainerResolver getUIManager () {
		return super.getUIManager();
	}
		
	////////////////////////////////////////////////////////////////////////////
	// private vars
	////////////////////////////////////////////////////////////////////////////
	
	private static String baseClassName = "MOMLContextBase";
	
	private Context context;
}
