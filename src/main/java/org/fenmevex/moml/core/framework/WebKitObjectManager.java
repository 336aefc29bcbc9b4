/*
 * Connects MOML objects to the JavaScript of web views, with one manager per MOMLContext kept in a
 * static map. attachBridge registers an AgateObject for a web view and fills the object table from
 * the context's object manager. injectBridge then loads generated stubs built from that table, so
 * attachBridge must run first. Each stub packs its JS name, method name and stringified arguments
 * into an array for agate.exec, and callObjectFunction reads the same layout back. Names from
 * objects.xml map MOML object names to JS names, defaulting to agate.<name>. dispatchEvent calls
 * page functions registered through addEventListener by loading javascript: URLs.
 */
package org.fenmevex.moml.core.framework;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.ObjectEventFunction;
import org.fenmevex.moml.framework.pub.core.ObjectInterfaceEventManager;
import org.fenmevex.moml.framework.pub.object.MOMLObjectComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApi;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiType;
import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;
import org.fenmevex.moml.framework.util.MOMLMisc;
import org.fenmevex.moml.webkit.pub.core.AgateObject;

/**
 * Manages the MOML objects exposed to web views through the agate JavaScript bridge.
 */
public class WebKitObjectManager
{
	// Singleton Hash.
	private static HashMap instances = new HashMap();

	// Context variable.
	private MOMLContext context;

	// MOMLObject name and instance.
	private HashMap objects;

	// MOMLObject name and JS name.
	private HashMap jsNameMap;

	// Connected WebViews.
	private ArrayList webViews; // AgateObject

	// The manager of event interface of a object.
	private ObjectInterfaceEventManager eventManager;

	// Pre-fabricate JS-Bridge code(Performance enhancement). 
	private String jsBridgeScript;

	/**
	 * Constructs new manager.
	 * 
	 * @param context Current MOMLContext.
	 */
	private WebKitObjectManager(MOMLContext context)
	{
		objects = new HashMap();
		this.context = context;
		this.webViews = new ArrayList();
		this.eventManager = new ObjectInterfaceEventManager(this.context);
		// Runs last because opening objects.xml needs context. A parse failure is printed and
		// leaves jsNameMap null, so every name falls back to the default agate. prefix.
		this.loadObjectsXml();
	}

	/**
	 * Constructs JS method of JS-Stub that generate specified JavaScript method function.
	 * 
	 * @param objectName It is named equating to the object of Java by JS.
	 * @param methodName method name to apply to JS.
	 * @return Returns the function definition in JavaScript.
	 */
	private static String buildMethodStub(String objectName, String methodName)
	{
		StringBuilder jsString = new StringBuilder();

		// Example: agate.camera and take yield a block that defines agate.camera.take as a
		// function calling agate.exec(['agate.camera', 'take', ...]), with every argument first
		// turned into a string by toString. Each stub is its own block statement, so stubs can be
		// concatenated directly.
		jsString.append("{").append(objectName).append(".").append(methodName).append(" = function() {");
		jsString.append("var args = [];");
		jsString.append("args.push('").append(objectName).append("');");
		jsString.append("args.push('").append(methodName).append("');");

		jsString.append("for (var i = 0; i < arguments.length; i++) {");
		jsString.append("args.push(arguments[i].toString());");
		jsString.append("}");

		jsString.append("return agate.exec(args); ");
		jsString.append("};");
		jsString.append("}\n");

		return jsString.toString();
	}

	/**
	 * Generate object literal for JSON.
	 * @param params JSONObject keys and values.
	 * @return Object literal(JSON)
	 */
	private static String buildObjectLiteral(ArrayList params)
	{
		StringBuffer jsonString = new StringBuffer();

		jsonString.append("{");
		// params is a flat list that alternates key and value; size / 2 pairs are written, and an
		// odd trailing item is dropped. Example: [x, 1, y, a"b] gives {"x" : "1", "y" : "a\"b"}.
		// Only values go through escapeJs, and an empty list gives {}.
		for (int i = 0, size = (params.size() > 0) ? params.size() / 2 : 0; i < size; ++i)
		{
			if (i != 0)
			{
				jsonString.append(", ");
			}
			jsonString.append("\"").append((String)params.get(i << 1)).append("\" : \"");
			jsonString.append(escapeJs((String)params.get((i << 1) + 1))).append("\"");
		}
		jsonString.append("}");

		return jsonString.toString();
	}

	/**
	 * (internal method)gets stored MOMLObject.
	 * @param idx It is a few 0-(Number of objects - 1).
	 * @return MOMLObject.
	 */
	@SuppressWarnings("unchecked")
	private Map.Entry getObjectEntry(int idx)
	{
		Set<Map.Entry<String, Object>> entrySet = objects.entrySet();
		int i = 0;
		// Walks the entry set up to position idx, so a full pass from injectBridge takes quadratic
		// time. Positions stay consistent only while the map is not modified between calls, and an
		// idx past the end returns null.
		for (Iterator iterator = entrySet.iterator(); iterator.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iterator.next();

			int curr = i;
			i++;
			if (idx == curr)
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * Get a instance(as singleton).
	 * @param context MOMLContextImpl.
	 * @return An instance.
	 */
	public static WebKitObjectManager getInstance(MOMLContext context)
	{
		// The map is keyed by the context object itself. Only on first creation is the manager
		// also registered with the context under webKitObjectManager.
		if (instances.get(context) == null)
		{
			WebKitObjectManager manager = new WebKitObjectManager(context);
			instances.put(context, manager);
			context.registerManager("webKitObjectManager", manager);
		}
		return (WebKitObjectManager)instances.get(context);
	}

	/**
	 * Setup MOMLObject on webview.
	 * @param name A name of object JS.
	 * @param o A object JS.
	 */
	private void putObject(String name, Object o)
	{
		objects.put(name, o);
	}

	/**
	 * Convert objectName to JSName(for webkit).
	 * @param objectName A name of MOMLObject 
	 * @return JSName.
	 */
	private String toJsName(final String objectName)
	{
		String jsName = null;
		if (jsNameMap != null)
		{
			jsName = (String)jsNameMap.get(objectName);
		}
		// Example with no mapping: agate stays agate, and camera becomes agate.camera.
		if (!MOMLMisc.isNotEmpty(jsName))
		{
			if (MOMLMisc.isEqual(objectName, "agate"))
			{
				jsName = "agate";
			}
			else
			{
				jsName = "agate." + objectName;
			}
		}
		return jsName;
	}

	/**
	 * A name(object.xml) and A className(MOMLObject) define list at the interface information into the agate object.
	 */
	private void loadObjectsXml()
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();

			CallContext cc = new CallContext(this.context.getMomlView().getRootContainer());

			AgateScriptBridge scriptBridge = new AgateScriptBridge(this.context, cc);
			// ObjectsXmlHandler turns the embedded objects.xml into the name map. The CallContext
			// built on the root container serves here only to open this stream.
			InputStream is = scriptBridge.openStream("embed:/org_fenmevex_moml_framework/agate/objects.xml");

			ObjectsXmlHandler handler = new ObjectsXmlHandler();
			saxParser.parse(is, handler);

			this.jsNameMap = handler.getNameMap();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets the number of objects.
	 * @return Number of objects(except agate object)
	 */
	private int getObjectCount()
	{
		return objects.size();
	}

	/**
	 * Convert JSName/Agate to objectName.
	 * @param jsName(or "agate.<objectName>").
	 */
	private String toObjectName(String jsName)
	{
		String objName = null;
		if (jsNameMap != null)
		{
			Set<Map.Entry<String, String>> entrySet = jsNameMap.entrySet();
			for (Iterator iterator = entrySet.iterator(); iterator.hasNext();)
			{
				Map.Entry<String, String> entry = (Map.Entry<String, String>)iterator.next();

				if (entry.getValue().equals(jsName))
				{
					objName = entry.getKey();
					break;
				}
			}
		}

		// The reverse of toJsName. A mapped JS name returns the key whose value matches it.
		// Otherwise agate.camera becomes camera by dropping the six-character agate. prefix, agate
		// stays agate, and any other name passes through unchanged.
		if (!MOMLMisc.isNotEmpty(objName))
		{
			if (MOMLMisc.isEqual(jsName, "agate"))
			{
				objName = "agate";
			}
			else if (jsName.startsWith("agate."))
			{
				objName = jsName.substring(6);
			}
			else
			{
				objName = jsName;
			}
		}
		return objName;
	}

	/**
	 * Gets a object of a basic support
	 * @param objectName A name of MOMLObject
	 * @return A instance of MOMLObject
	 */
	private Object getObject(String objectName)
	{
		return objects.get(objectName);
	}

	/**
	 * Returns the code that calls the JavaScript function onAgateReady, once,
	 * if it is defined.
	 * 
	 * @return	The script that calls onAgateReady if it is defined. 
	 */
	private static String getReadyScript()
	{
		// The window flag makes onAgateReady run at most once per page, even if injectBridge runs
		// again for the same page.
		return "if (typeof(window.__onAgateReady_fired) == 'undefined') " +
			   "{window.__onAgateReady_fired=true;" +
			   "if(typeof(onAgateReady)=='function') {onAgateReady();}} ";
	}

	/**
	 * Escape to code of JS.
	 * 
	 * @param original The original value.
	 * @return escaped value.
	 */
	private static String escapeJs(final String original)
	{
		String ret = original;
		// Backslashes are doubled first, because doing it later would also double the backslashes
		// inserted by the replacements that follow. original must not be null. Example: a"b
		// becomes a\"b.
		ret = ret.replace("\\", "\\\\");
		ret = ret.replace("\r", "\\r");
		ret = ret.replace("\t", "\\t");
		ret = ret.replace("\n", "\\n");
		ret = ret.replace("\"", "\\\"");
		return ret;
	}

	/**
	 * Returns the JS code functions corresponding to addEventListener and removeEventListener.
	 * 
	 * @param jsObjectName It is named equating to the object of Java by JS.
	 * @return addEventListener and removeEventListener definitions.
	 */
	private static String buildEventListenerScript(String jsObjectName)
	{
		// When this text is joined into the larger script that injectBridge loads, JavaScript
		// reads the leading javascript: as a label on the block that follows. Both generated
		// functions forward to agate with this object's JS name as the first argument.
		return new StringBuffer().append("javascript:{")
			.append(jsObjectName)
			.append(".addEventListener = function(eventName, jsFunctionName) { ")
			.append("agate.addEventListener('").append(jsObjectName)
			.append("', eventName, jsFunctionName);}; ")
			.append(jsObjectName)
			.append(".removeEventListener = function(eventName, jsFunctionName) { ")
			.append("agate.removeEventListener('").append(jsObjectName)
			.append("', eventName, jsFunctionName);}; ")
			.append("}").toString();
	}

	/**
	 * To retrieve the saved objects information.
	 * @return objects(jsName/objectName)
	 */
	public final String describeObjects()
	{
		StringBuffer description = new StringBuffer();

		// Example output: [agate, agate], [camera, agate.camera]. The agate entry always comes
		// first, and the others follow the map's iteration order.
		description.append(String.format("[agate, %s]", toJsName("agate")));
		for (String objectName : (Set<String>)objects.keySet())
		{
			description.append(String.format(", [%s, %s]", objectName, toJsName(objectName)));
		}

		return description.toString();
	}

	/**
	 * To retrieve the specified object's API.
	 * @param jsName A JS-Name of object.
	 * @return API of object.
	 */
	public final String getObjectApis(String jsName)
	{
		String ret = "[]";

		String objectName = toObjectName(jsName);
		Object obj = getObject(objectName);

		try
		{
			// The object's class supplies a static API info method, which is invoked with a null
			// receiver. Any failure is printed and leaves the result as [], including an unknown
			// jsName whose object is null. Otherwise the names are listed as [take, zoom].
			Method oaiMethod = ObjectApiInfo.getObjectApiInfoMethod(obj.getClass());
			Object oai = oaiMethod.invoke(null);

			List<ObjectApi> apis = null;
			if (oai instanceof ObjectApiInfo)
			{
				apis = ((ObjectApiInfo)oai).getAllObjectApis();
			}
			if (apis != null)
			{
				StringBuffer apiInfo = new StringBuffer("[");
				for (int i = 0; i < apis.size(); ++i)
				{
					if (i != 0)
					{
						apiInfo.append(", ");
					}
					apiInfo.append(apis.get(i).getName());
				}
				apiInfo.append("]");
				ret = apiInfo.toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * To execute specified script.
	 * @param scope Scope of webView
	 * @param script The script to evaluate.
	 * @return The result of evaluating the script.
	 */
	public final String execute(AgateObject scope, String script)
	{
		final MOMLUIWebView mubj = scope.getWebView();
		String ret = null;
		final CallContext cc = new CallContext(mubj);
		
		long mainThreadId = context.mainUIThread.getId();
		long currentThreadId = Thread.currentThread().getId();
		
		// Scripts always run on the main UI thread. From any other thread the call is posted as a
		// MainThreadCall, and this thread polls the shared done flag every 10 ms, blocking until
		// it becomes true. An interrupt is printed and polling continues.
		if (currentThreadId != mainThreadId)
		{
			final String[] retArray = new String[1];
			final boolean[] donePtr = new boolean[1];
			donePtr[0] = false;
			final String localScript = script;
			
			context.mainUIHandler.post(new MainThreadCall(retArray, cc, localScript, donePtr));
			
			while (!donePtr[0]) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			ret = retArray[0];
		}
		else
		{
			ret = AgateScriptBridge.runScript(cc, script);
		}
		
		return ret;
	}

	/**
	 * Call the interface calls from JavaScript.
	 * @param scope scope An object that requests an event.
	 * @param params params The parameters that is specified in the JavaScript.
	 * @return The result of evaluating the script.
	 */
	public final String callObjectFunction(AgateObject scope, String... params)
	{
		String ret = "";
		
		String jsName = params[0];
		String method = params[1];
		// params must hold at least a JS name and a method name. For [agate.camera, take, x] the
		// object is camera, the method is take and the arguments are [x]. With exactly two entries
		// the argument array is empty.
		String[] args = Arrays.copyOfRange(params, 2, params.length);

		String objectName = toObjectName(jsName);

		Object obj = getObject(objectName);
		final MOMLUIWebView mubj = scope.getWebView();
		CallContext cc = new CallContext(mubj);

		Object[] results = context.callObjectFunctionForJni(cc, obj, method, null, args);
		if (results != null)
		{
			// results[0] holds the result code, results[2] the returned value
			int callResult = ((Integer)(results[0])).intValue();
			// Any other outcome, whether a different code or a null value, yields the empty
			// string.
			if (callResult == 1 && (results[2] != null))
			{
				ret = results[2].toString();
			}
		}
		return ret;
	}

	/**
	 * Start agate object, and add a object to webView.
	 * @param webView A webview to add agate object.
	 * @return AgateObject
	 */
	public final AgateObject attachBridge(MOMLUIWebView webView)
	{
		AgateObject scope = new AgateObject(this, webView);
		// The scope is kept in webViews so that dispatchEvent can reach this web view later.
		this.webViews.add(scope);

		webView.getWebView().addJavascriptInterface(scope, toJsName("agate"));

		Set<String> names = context.getObjectManager().getObjectNames();
		if (names != null)
		{
			for (String name : names)
			{
				// Goes through getInstance, which returns this same manager for this context. Each
				// object the context's object manager finds is stored under its MOML name for
				// injectBridge and callObjectFunction.
				WebKitObjectManager.getInstance(this.context).putObject(name, context.getObjectManager().findObject(name));

				Object dummyJsi = new Object();
				// A plain Object is registered under each object's JS name; the functions pages
				// call on that name come from the stubs injectBridge defines.
				webView.getWebView().addJavascriptInterface(dummyJsi, toJsName(name));
			}
		}
		
		return scope;
	}

	/**
	 * Adds connect.
	 * @param scope A object that requests an event
	 * @param jsName The object name of a caller.
	 * @param eventName A event name.
	 * @param jsFuncName The JS-defined callback function name.
	 */
	public final void addEventListener(AgateObject scope, String jsName, String eventName, String jsFuncName)
	{
		// Listeners are kept by MOML object name, so the page's JS name is translated first.
		String objectName = toObjectName(jsName);

		final MOMLUIWebView webView = scope.getWebView();
		CallContext cc = new CallContext(webView);

		eventManager.addEventListener(cc, objectName, eventName, jsFuncName);
	}

	/**
	 * Adds a page function as listener of a MOML control's event (a control laid over the page).
	 * @param objectName The id of the control.
	 * @param eventName A event name.
	 * @param jsFuncName The JS-defined callback function name.
	 */
	public final void addEventListener(String objectName, String eventName, String jsFuncName)
	{
		// With no web view the call context is null. Here objectName is a control id and is used
		// as it stands, without JS name translation.
		eventManager.addEventListener(null, objectName, eventName, jsFuncName);
	}

	/**
	 * Assembly methods and Stub method for the JavaScript of JS-Bridge in each MOMLObject.
	 * @param webView It bridges JS-Other language.
	 */
	public final void injectBridge(MOMLUIWebView webView)
	{
		// The jsBridge attribute decides whether object stubs are included; the ready script is
		// appended either way.
		boolean injectJsBridge = MOMLMisc.isTrue(webView.getAttrValue("jsBridge"));

		StringBuilder sb = new StringBuilder(1024 * 10);
		if (injectJsBridge)
		{
			// The stubs are built once per manager and reused for every web view, so objects
			// stored after the first build get no stubs.
			if (jsBridgeScript == null)
			{
				final int ic = WebKitObjectManager.getInstance(this.context).getObjectCount();
				StringBuilder jsBridgeScriptBuilder = new StringBuilder(1024 * 10);
				for (int i = 0; i < ic; ++i)
				{
					try
					{
						Map.Entry entry = WebKitObjectManager.getInstance(this.context).getObjectEntry(i);
						String objectName = (String)entry.getKey();
						Object obj = entry.getValue();
						Method methodGetObjectApiInfo = ObjectApiInfo.getObjectApiInfoMethod(obj.getClass());
						Object retObj = methodGetObjectApiInfo.invoke(null);
						ObjectApiInfo oai = null;
						List<ObjectApi> objectApiInfo = null;
						if (retObj instanceof ObjectApiInfo)
						{
							oai = (ObjectApiInfo)retObj;
							objectApiInfo = oai.getAllObjectApis();
						}
						
						// Add Component's api to support component
						boolean isComponent = (obj instanceof MOMLObjectComponent);
						if (isComponent == true)
						{
							// For a component, the component's API list is appended to the
							// object's own list.
							oai = MOMLContext.getComponentObjectApiInfo(obj);
							objectApiInfo.addAll(oai.getAllObjectApis());
						}
						// component end
						
						if (objectApiInfo != null)
						{
							String jsName = WebKitObjectManager.getInstance(this.context).toJsName(objectName);
							
							String realName = jsName;
							// Example: agate.camera produces checks that create agate and then
							// agate.camera as empty objects when they are undefined, so the method
							// stubs have a parent to attach to.
							String[] namespaces = realName.split("\\.");
							String buildName = "";
							String jsBuilder = "";
							for (int i2 = 0; i2 < namespaces.length; ++i2)
							{
								if (i2 != 0)
								{
									buildName += ".";
								}
								buildName += namespaces[i2];
								jsBuilder += "if (typeof(" +  buildName + ") == 'undefined')" + buildName + " = {};\n";
							}

							StringBuilder objectScript = new StringBuilder(jsBuilder);

							for (int j = 0; j < objectApiInfo.size(); ++j)
							{
								ObjectApi objectApi = objectApiInfo.get(j);
								if (objectApi.getType() == ObjectApiType.Method)
								{
									String methodName = objectApi.getName();
									objectApi.getParameterCount();
									objectScript.append(buildMethodStub(jsName, methodName));
								}
								else if (objectApi.getType() == ObjectApiType.Property)
								{
									// a property gets a getter stub and a setter stub
									String propertyName = objectApi.getName();
									objectScript.append(buildMethodStub(jsName, propertyName));
									// A property gets a getter stub under its own name and a
									// setter stub with its first letter capitalized: zoom gives
									// zoom and setZoom.
									String setterName = "set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
									objectScript.append(buildMethodStub(jsName, setterName));
								}
							}

							jsBridgeScriptBuilder.append(objectScript);

							String script2 = buildEventListenerScript(jsName);
							if (script2 != null)
							{
								jsBridgeScriptBuilder.append(script2);
							}
						}
					}
					catch (Exception e)
					{
						// A failure is printed and skips only that object. Because the script is
						// cached, that object stays without stubs.
						e.printStackTrace();
					}
				}
				jsBridgeScript = jsBridgeScriptBuilder.toString();
			}
			sb.append(jsBridgeScript);
		}

		sb.append(getReadyScript());

		// Everything reaches the page as one javascript: URL.
		webView.getWebView().loadUrl("javascript:" + sb.toString());
	}

	/**
	 * Remove connect.
	 * @param scope An object that requests an event.
	 * @param jsName The JSName of a caller.
	 * @param eventName The name of the event.
	 * @param jsFuncName The JS-defined callback function name.
	 */
	public final void removeEventListener(AgateObject scope, String jsName, String eventName, String jsFuncName)
	{
		String objectName = toObjectName(jsName);

		final MOMLUIWebView webView = scope.getWebView();
		CallContext cc = new CallContext(webView);

		// Mirrors addEventListener: the JS name is translated to the MOML name before removal.
		eventManager.removeEventListener(cc, objectName, eventName, jsFuncName);
	}

	/**
	 * Removes a page function listening to a MOML control's event.
	 * @param objectName The id of the control.
	 * @param eventName The name of the event.
	 * @param jsFuncName The JS-defined callback function name.
	 */
	public final void removeEventListener(String objectName, String eventName, String jsFuncName)
	{
		eventManager.removeEventListener(null, objectName, eventName, jsFuncName);
	}

	/**
	 * Dispatch event to a event handler(addEventListener) of a connect concept.
	 * @param objectName The objectName of a caller.
	 * @param eventName The name of the event.
	 * @param argsMap An argument to pass to the callback function that is defined in JS.
	 * @return Whether any listener was invoked.
	 */
	public boolean dispatchEvent(String objectName, String eventName, ArrayList argsMap)
	{
		boolean handled = false;
		for (AgateObject scope : (ArrayList<AgateObject>)this.webViews)
		{
			final MOMLUIWebView webView = scope.getWebView();

			// Listeners are looked up by object and event name only, so every registered function
			// is called in each attached web view.
			List<ObjectEventFunction> eventFunctions = eventManager.getCloneFuncNames(objectName, eventName);

			if (eventFunctions != null)
			{
				int count = eventFunctions.size();
				// The argument literal is rebuilt for each web view from the same argsMap.
				String objectLiteral = buildObjectLiteral(argsMap);

				for (int i = 0; i < count; ++i)
				{
					// Each listener is checked again with existsObjectEventFunction just before it
					// is called.
					if (eventManager.existsObjectEventFunction(objectName, eventName, eventFunctions.get(i)))
					{
						String jsFuncName = eventFunctions.get(i).getFuncName();
						if (jsFuncName.startsWith("function."))
						{
							// Example: function.onShot becomes onShot, and the page then runs
							// javascript:{onShot({...});}.
							jsFuncName = jsFuncName.substring("function.".length());
						}

						String script =	"javascript:{" + jsFuncName +	"(" + objectLiteral + ");}";
						webView.getWebView().loadUrl(script);

						handled = true;
					}
				}
			}
		}
		return handled;
	}
}
