/*
 * Per-screen engine context: loading the class pulls in the native libraries, and the constructor
 * builds the helper managers, registers the engine in MOMLContextManager under its id and exposes
 * the helpers through getters. Static helpers carry script calls into Java. invokeApiInfoGetter
 * fetches a class's API description, findMethod resolves a script name and argument count to a
 * cached Method, and castParametersToProperTypes with castParameter converts incoming Doubles and
 * Strings. setRetValue writes results into the array laid out by JniResultKeys. Managers
 * registered by token are reached by reflection, as in the WebKit event methods.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.os.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.LicenseManager;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLFuncManager;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.core.ResourceManager;
import org.fenmevex.moml.framework.pub.object.MOMLApplication;
import org.fenmevex.moml.framework.pub.object.MOMLObjectComponent;
import org.fenmevex.moml.framework.pub.object.MOMLObjectManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponentWindow;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUISurfaceManger;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MomlEngine {
	static {		
		// Load failures are only printed, so the class still loads even when a library is absent.
		try {
	        System.loadLibrary("jni-moml");
			System.loadLibrary("jni-moml-libxml");		
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Set from the identity hash before the constructor body runs, so it exists even when the
	 * constructor returns early; the engine is registered under this key.
	 */
	private String id = "" + hashCode();
	/**
	 * Shared by all engines, so ids from getGeneratedId are unique across every engine, not per
	 * engine.
	 */
	private static int idSequence = 0;
	
	private ScreenHost screenHost;
	private ContainerResolver uiManager;
	private LayoutValueResolver actionHistoryManager;
	private ErrorReporter errorReporter;
	private RadioManager radioManager;
	private DeviceInfoHolder deviceInfo;
	private FontManager fontManager;
	private ComponentManager componentRegistry;
	public MOMLObjectManager objectManager;
	private PermissionChecker permissionChecker;
	private MOMLApplication appInfo;
	private ResourceManager resFileManager;
	private ThemeManager themeManager;
	/**
	 * Token-to-object registry filled by registerManager; the WebKit methods look up the token
	 * webKitObjectManager here.
	 */
	private HashMap managers = new HashMap();
	private Log2 log;
	public MOMLFuncManager funcManager;
	public MOMLUISurfaceManger surfaceManager;
	public Handler mainUIHandler;
	public Thread mainUIThread;
	
	private CookieHelper cookieHelper;
	private BusyCounter busyCounter;	
	private LicenseManager licenseManager;
	
	/**
	 * Four scale factors, each 1 after construction.
	 */
	private float[] resizeRatios; 
	
	public MomlEngine(Context context, ScreenHost screenHost) {
		// On an unsupported device the constructor stops here, leaving every helper, the handler
		// and resizeRatios null, so each manager getter returns null.
		if (MOMLContext.checkDevice(context) == 0) {
			return;
		}
		// new Handler() binds to the current thread's Looper, so the engine must be created on a
		// thread that has one; that thread is recorded as the UI thread.
		mainUIHandler = new Handler();
		mainUIThread = Thread.currentThread();		
		this.screenHost = screenHost;
		// Registered before the helpers are built, so the engine can be reached by id while they
		// are constructed.
		MOMLContextManager.getInstance().putMomlContext(id, (MOMLContext)this);
		this.uiManager = new ContainerResolver((MOMLContext)this);
		this.actionHistoryManager = new LayoutValueResolver((MOMLContext)this);
		this.busyCounter = new BusyCounter();
		this.errorReporter = new ErrorReporter((MOMLContext)this);
		this.radioManager = new RadioManager();
		this.objectManager = new MOMLObjectManager((MOMLContext)this);
		// Depends on objectManager being built on the line above; it looks up the object named
		// application.
		this.appInfo = (MOMLApplication) this.objectManager.findObject("application");
		this.resFileManager = new ResourceManager((MOMLContext)this);
		this.themeManager = new ThemeManager();
		this.funcManager = new MOMLFuncManager((MOMLContext)this);
		this.surfaceManager = new MOMLUISurfaceManger((MOMLContext)this);
		this.log = new Log2();
		this.cookieHelper = CookieHelper.getInstance((MOMLContext)this);
		this.deviceInfo = new DeviceInfoHolder((MOMLContext)this);
		this.licenseManager = new LicenseManager((MOMLContext)this);
		this.fontManager = new FontManager((MOMLContext)this);
		this.componentRegistry = new ComponentManager((MOMLContext)this);
		this.permissionChecker = new PermissionChecker((MOMLContext)this);
		
		initResizeRatios();
	}
	
	/**
	 * Gives the class at which upward method searches stop, or null for other types. A null makes
	 * invokeApiInfoGetter return null and lets findMethod walk up to Object.
	 */
	private static Class viewClassOf(Object parent) {
		if (parent instanceof MOMLUIFrameLayout) {
			return MOMLUIFrameLayout.class;
		} else if (parent instanceof DeviceBase) {
			return DeviceBase.class;
		}
		return null;
	}
	/**
	 * Looks up a no-argument getter between the runtime class and the stop class. Component
	 * windows and object components are invoked as instances; everything else is invoked with a
	 * null receiver, which works only for a static getter. Reflection errors are printed and give
	 * null, and a result that is not an ObjectApiInfo throws ClassCastException.
	 */
	private static ObjectApiInfo invokeApiInfoGetter(Object parent, String getterName) {
		ObjectApiInfo ret = null;
		if (parent == null) return ret;
		Class startCls = parent.getClass();
		Class topCls = viewClassOf(parent);
		if (topCls == null) return null;
		Method method = ReflectionCache.lookup(startCls, topCls, getterName, new Class[0]);
		if (method != null) {
			try {
				if (parent instanceof MOMLUIComponentWindow || parent instanceof MOMLObjectComponent) {
					ret = (ObjectApiInfo) method.invoke(parent);
				} else {
					ret = (ObjectApiInfo) method.invoke(null);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	public static ObjectApiInfo getObjectApiInfo(Object parent) {
		return invokeApiInfoGetter(parent, "getObjectApiInfo");
	}
	public static ObjectApiInfo getComponentObjectApiInfo(Object parent) {
		return invokeApiInfoGetter(parent, "getComponentObjectApiInfo");
	}	
	/**
	 * Resolves a script call to a Java method, caching by runtime class, script name and argument
	 * count. A cached miss returns null without searching.
	 */
	public static Method findMethod(Object parent, String funcName, ObjectApiInfo objectApiInfo, int nArgs) {
		Class startCls = parent.getClass();
		Method cached = ReflectionCache.lookupCached(startCls, funcName, nArgs);
		if (cached == ReflectionCache.missing()) return null;
		if (cached != null) return cached;

		Method ret = null;

		try {
			// With no API info nothing is searched and null is passed to the cache as the result.
			if (objectApiInfo != null) {
				// Script names map to Java names through the API info, while the cache key keeps
				// the script name.
				String internalFuncName = objectApiInfo.getInternalFuncName(funcName, nArgs);

				Class topCls = viewClassOf(parent);

				Class cls = startCls;
				// Walks from the runtime class up through its superclasses, including the stop
				// class and going no further.
				while (cls != null && ret == null) {
					// getDeclaredMethods returns methods in no fixed order, so among several
					// same-named matches in one class the pick is not fixed.
					Method[] methods = cls.getDeclaredMethods();
					for (int i = 0; i < methods.length; i++) {
						if (methods[i].getName().equals(internalFuncName)) {
							// A variadic method matches any argument count and is taken at once.
							if (isVariableMethod(methods[i])) {
								ret = methods[i];
								break;
							}
							Class[] pt = methods[i].getParameterTypes();
							// a leading CallContext parameter is not counted in nArgs
							int expectedArgs = (pt.length > 0 && pt[0] == CallContext.class) ? nArgs + 1 : nArgs;
							// For example, nArgs 2 matches (String, int) or (CallContext, String,
							// int) but not (int).
							if (pt.length == expectedArgs) {
								ret = methods[i];
								break;
							} else {
								continue;
							}
						}
					}

					if (cls == topCls) {
						break;
					}

					cls = cls.getSuperclass();
				}
			}
		}catch (Exception e) {
			// Failures are printed, and whatever ret holds, usually null, is still cached below.
			e.printStackTrace();
		}	
		ReflectionCache.cache(startCls, funcName, nArgs, ret);
		return ret;
	}
	
	/**
	 * Prepares an argument array for Method.invoke, giving null when the method or the arguments
	 * are null. For a variadic method the arguments are packed into the Object[] slot with a
	 * leading CallContext kept separate, so {ctx, "a", 1.0} becomes {ctx, ["a", 1.0]}. A
	 * fixed-arity method with a different count gets the array back unconverted. Otherwise each
	 * element goes through castParameter against its declared type.
	 */
	public static Object[] castParametersToProperTypes(Method fMethod, Object[] fParams) {
		if (fMethod == null || fParams == null)
			return null;
		
		Class[] parameterTypes = fMethod.getParameterTypes();
		
		if (isVariableMethod(fMethod)) {
			// Needs at least one argument, since fParams[0] is read.
			if (fParams[0] instanceof CallContext) {
				Object[] e = new Object[fParams.length - 1];
					for (int i = 0; i < e.length; i++) {
						e[i] = fParams[i + 1];
					}
				return new Object[] {fParams[0], e};
			} else {
				return new Object[] {fParams};
			}
		} else {
			if (parameterTypes.length != fParams.length) {
				return fParams;
			}
		}		
		
		Object[] ret = new Object[fParams.length];
		
		for (int i = 0; i < fParams.length; ++i) {
			ret[i] = castParameter(parameterTypes[i], fParams[i]);
		}
		return ret;
	}
	
	/**
	 * Builds the argument pair for a component call, made of the script name and a copy of the
	 * arguments, with no type conversion; fMethod must be non-null.
	 */
	public static Object[] componentCastParametersToProperTypes(Method fMethod, Object[] fParams, String funcName) {
		fMethod.getParameterTypes();	
		Object ret[] = new Object[fParams.length];
		for (int i = 0; i < fParams.length; i++) {
			ret[i] = fParams[i];
		}
		return new Object[] {funcName, ret};
	}	
	
	/**
	 * A variadic method has exactly (Object[]) or (CallContext, Object[]), matched by JVM class
	 * name; any other shape counts as fixed arity.
	 */
	public static boolean isVariableMethod(final Method method) {
		final Class[] pt = method.getParameterTypes();
		return (pt.length == 1 && pt[0].getName().equals("[Ljava.lang.Object;")) ||
				(pt.length == 2 && pt[0].getName().equals("org.fenmevex.moml.framework.pub.core.CallContext") && pt[1].getName().equals("[Ljava.lang.Object;"))
				;
	}
	
	/**
	 * Covers only these five, so char, byte and short count as non-primitive and a null for them
	 * comes back as null.
	 */
	private static boolean isPrimitiveType(Class cls) {
		String cn = cls.getName();
		return (cn.equals("int") ||
				cn.equals("long") ||
				cn.equals("float") ||
				cn.equals("double") ||
				cn.equals("boolean"));
	}
	
	/*
	 *  (1) if Double or String		-> converted to the wanted type
	 *  (2) if null					-> 0 (false for boolean), "" or null
	 *  (3) otherwise				-> unchanged
	 */
	public static Object castParameter(Class cls, Object param) {
		
		Object ret = null;
		String cn = cls.getName();
		
		// Method.invoke widens a boxed Integer to long, float or double parameters, so one zero
		// value serves all of them.
		if (param == null) {
			if (cn.equals("java.lang.String")) {
				ret = "";
			} else if (isPrimitiveType(cls)) {
				// A boxed Integer 0 goes to every primitive target except boolean, which gets false.
				ret = cn.equals("boolean") ? (Object) Boolean.FALSE : (Object) 0;
			} else {
				ret = null;
			}
			return ret;
		}
		
		ret = param;
		String clsN = param.getClass().getName();
		// Script numbers arrive as Double, and intValue and longValue truncate toward zero, so 2.7
		// becomes 2 and -2.7 becomes -2. Targets not listed, such as Double or Boolean, get the
		// Double unchanged.
		if (clsN.equals("java.lang.Double")) {
			
			if (cn.equals("int") || cn.equals("java.lang.Integer")) {
				ret = ((Double)param).intValue();				
			}
			else if (cn.equals("long") || cn.equals("java.lang.Long")) {
				ret = ((Double)param).longValue();		
			}
			else if (cn.equals("float") || cn.equals("java.lang.Float")) {
				ret = ((Double)param).floatValue();		
			}
			else if (cn.equals("double")) {
				ret = ((Double)param).doubleValue();		
			}
			else if (cn.equals("boolean")) {
				// True only when the truncated value is exactly 1, so 1.9 gives true while 2.0 and
				// 0.5 give false.
				int a = ((Double)param).intValue();
				if (1 == a) {
					ret = true;
				} else {
					ret = false;
				}
			}
			else if (cn.equals("java.lang.String")) {
				// Whole numbers print without a decimal part, so 3.0 gives "3" and 3.5 gives
				// "3.5". 1e10 saturates intValue, fails the comparison and prints as "1.0E10".
				final int inumber = ((Double)param).intValue();
				if (inumber == ((Double)param).doubleValue()) {
					ret = Integer.toString(inumber); 
				} else {
					ret = param.toString();
				}
			}
			return ret;
			
		} else if (clsN.equals("java.lang.String")) {
			
			if (!cn.equals("java.lang.String"))
			{
				
				final String s = param.toString();
				final double ret_default = MOMLMisc.toDouble(s);
				
				if (cn.equals("int") || cn.equals("java.lang.Integer")){
					ret = ((int) ret_default); 
				}
				else if (cn.equals("long") || cn.equals("java.lang.Long")){					 
					ret = ((long)ret_default);		
				}
				else if (cn.equals("float") || cn.equals("java.lang.Float")){					 
					ret = ((float)ret_default);
				}
				else if (cn.equals("double") || cn.equals("java.lang.Double")){					
					ret = ((double)ret_default);
				}
				else if (cn.equals("boolean")) {
					// Accepts the literal true or any text that parses to exactly 1.
					if (s.equals("true") || ret_default == 1)
						ret = true;
					else
						ret = false;
				}								
			} 
			
			return ret;
		}
				
		// Any other argument type, such as Boolean or a list, passes through untouched.
		return param;
	}	
	
	// NOTE! : does not deal with array type
	public static void setRetValue(Object[] retValue, Object value, Object[] arrayIndice) {
		
		// Indices pick an element out of an ArrayList result: one index gives value.get(i) and two
		// give value.get(i).get(j). Longer index lists are ignored and the whole value is used.
		// Indices must be boxed Integers.
		if (arrayIndice != null) {
			if (1 == arrayIndice.length) {
				int i = (Integer)arrayIndice[0];
				if (value != null)
					value = ((ArrayList<Object>)value).get(i);
			} else if (2 == arrayIndice.length) {
				int i = (Integer)arrayIndice[0];
				int j = (Integer)arrayIndice[1];
				if (value != null) {
					ArrayList<Object> list = (ArrayList<Object>) ((ArrayList<Object>) value).get(i);
					if (list != null) {
						value = list.get(j);
					}
				}					
			} // NOTE : 3 or more dimension
		}
		
		// The status always goes in slot 0, while the type name and value are written only for
		// non-null results, so a null leaves those slots as the caller filled them.
		retValue[0] = JniResultKeys.RESULT_STATUS;
		if (value != null) {
			// The type is reported as the runtime class name, such as java.lang.Double.
			retValue[JniResultKeys.TYPE_INDEX] = value.getClass().getName();
			retValue[JniResultKeys.VALUE_INDEX] = value;
		}
	}	
	
	public MOMLView getMomlView() {
		return screenHost.getMomlView();
	}
	
	public ScreenHost getMomlViewInternal() {
		return screenHost;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * The prefix gets two leading underscores and the next shared sequence number, so the first
	 * call with btn gives __btn1.
	 */
	public String getGeneratedId(String prefix) {
		String e = "__" + prefix + (++idSequence);
		return e;
	}
	
	public MOMLObjectManager getObjectManager() {
		return this.objectManager;
	}
	
	/**
	 * A second registration under the same token replaces the first.
	 */
	public void registerManager(String token, Object manager) {
		this.managers.put(token, manager);
	}
	
	public void unregisterManager(String token) {
		this.managers.remove(token);
	}

	/**
	 * Reaches the registered WebKit manager by reflection on its addEventListener(String, String,
	 * String). With no manager registered the call does nothing, and errors are printed.
	 */
	public void addEventListenerToWebKit(String targetId, String eventType, String callback) {
		Object wom = this.managers.get("webKitObjectManager");
		if (wom != null) {
			try {
				Method f = ReflectionCache.lookup(wom.getClass(), null, "addEventListener", new Class[] {String.class, String.class, String.class});
				f.invoke(wom, targetId, eventType, callback);				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void removeEventListenerFromWebKit(String targetId, String eventType, String callback) {
		Object wom = this.managers.get("webKitObjectManager");
		if (wom != null) {
			try {
				Method f = ReflectionCache.lookup(wom.getClass(), null, "removeEventListener", new Class[] {String.class, String.class, String.class});
				f.invoke(wom, targetId, eventType, callback);				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the manager's Boolean. An absent manager, a reflection error or a null return all
	 * give false, because unboxing the null throws inside the try.
	 */
	public boolean dispatchEventToWebKit(String targetId, String eventType, ArrayList arguments) {
		Object wom = this.managers.get("webKitObjectManager");
		if (wom != null) {
			try {
				Method f = ReflectionCache.lookup(wom.getClass(), null, "dispatchEvent", new Class[] {String.class, String.class, ArrayList.class});
				Boolean b = (Boolean) f.invoke(wom, targetId, eventType, arguments);
				return b;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public CookieHelper getCookieManager() {
		return this.cookieHelper;
	}
	
	public ContainerResolver getUIManager() {
		return this.uiManager;
	}
	
	public LayoutValueResolver getActionHistoryManager() {
		return this.actionHistoryManager;
	}

	public BusyCounter getBusyCounter() {
		return this.busyCounter;
	}
	
	public ErrorReporter getErrorManager() {
		return this.errorReporter;
	}
	
	public RadioManager getRadioManager() {
		return this.radioManager;
	}
	
	public ResourceManager getResFileManager() {
		return this.resFileManager;
	}
	
	public ThemeManager getThemeManager() {
		return this.themeManager;
	}
	
	public Log2 getActivityEventManager() {
		return this.log;
	}
	
	public MOMLFuncManager getFuncManager() {
		return this.funcManager;
	}
	
	public LicenseManager getLicenseManager() {
		return this.licenseManager;
	}
	
	public PermissionChecker getPermissionManager() {
		return this.permissionChecker;
	}
	
	public ComponentManager getComponentManager() {
		return this.componentRegistry;
	}
	
	public MOMLApplication getApplicationInfo() {
		return this.appInfo;
	}
	
	public DeviceInfoHolder getDeviceInfo() {
		return this.deviceInfo;
	}
	
	public FontManager getFontManager() {
		return this.fontManager;
	}	
	
	// should be called in MomlEngine's constructor
	private void initResizeRatios() {
		// All four slots start at 1.
		resizeRatios = new float[4];
		resizeRatios[0] = resizeRatios[2] = 1;
		resizeRatios[1] = resizeRatios[3] = 1;
	}
	/**
	 * Returns the live array, so writes by the caller change the engine's ratios.
	 */
	public float[] getResizeRatios() {
		return resizeRatios;
	}	
	/**
	 * Keeps the caller's array itself, with no length check.
	 */
	public void setResizeRatios(float[] resizeRatios) {
		this.resizeRatios = resizeRatios;
	}
}
