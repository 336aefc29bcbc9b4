/*
 * Acts as a named event source whose listeners are script functions, kept in its own
 * ObjectInterfaceEventManager and keyed by this object's current name and the event name.
 * dispatchEvent runs each still-registered listener that has a valid call context as a script. It
 * then always forwards the same event to WebKit through the MOMLContext and reports whether either
 * path handled it. Lookups use getName(), so renaming the object hides listeners added under the
 * old name.
 */
package org.fenmevex.moml.framework.pub.core;

import java.util.ArrayList;
import java.util.Iterator;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class EventObject {

  private MOMLContext context;

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  private ObjectInterfaceEventManager eventManager;

  public EventObject(MOMLContext context, String name) {
    this.context = context;
    this.name = name;
    this.eventManager = new ObjectInterfaceEventManager(this.context);
  }

  public void addEventListener(CallContext callContext, String eventName, String funcName) {
    eventManager.addEventListener(callContext, getName(), eventName, funcName);
  }

  public void removeEventListener(CallContext callContext, String eventName, String funcName) {
    eventManager.removeEventListener(callContext, getName(), eventName, funcName);
  }

  /**
   * params alternates keys and values, and only the values (odd indexes) become quoted, escaped
   * arguments: ["a","1","b","2"] gives function.f('1', '2'). With an odd length, the last key is
   * dropped.
   */
  public static String makeFunctionScript(String funcName, ArrayList params) {
    StringBuffer scriptBuffer = new StringBuffer("");
    scriptBuffer.append("function.");
    scriptBuffer.append(funcName);
    scriptBuffer.append("(");

    int size = params.size() > 0 ? params.size() / 2 : 0;
    for (int i = 0; i < size; i++) {
      if (i != 0)
        scriptBuffer.append(", ");
      scriptBuffer.append("'");
      scriptBuffer.append(MOMLMisc.escapeScriptValue(params.get(1 + (i << 1))));
      scriptBuffer.append("'");
    }

    scriptBuffer.append(")");
    return scriptBuffer.toString();
  }

  public boolean dispatchEvent(String eventName, ArrayList params) {
    boolean ret = false;
    boolean isProcessed = false;
    ArrayList<ObjectEventFunction> funcNames = eventManager.getCloneFuncNames(getName(),
        eventName);
    if (funcNames != null) {
      Iterator<ObjectEventFunction> it = funcNames.iterator();
      while (it.hasNext()) {
        ObjectEventFunction func = it.next();
        // Rechecked on every step because an earlier listener's script may have removed this one
        // from the manager.
        if (eventManager.existsObjectEventFunction(getName(), eventName, func)) {
          CallContext callContext = func.getCallContext();
          if (MOMLFuncManager.isValidCallContext(callContext)) {
            // Uses the same key/value layout as makeFunctionScript, so only odd-index entries are
            // passed.
            int size = params.size() / 2;
            String[] strParams = new String[size];
            for (int i = 0; i < size; i++) {
              strParams[i] = (String) params.get(1 + (i << 1));
            }
            String script = AgateScriptBridge.buildFunctionScript(func.getFuncName(), strParams);

            // Each run gets its own local symbol table, which is restored by its handle right
            // after the script.
            int handle = MOMLScriptManager.createLocalSymbolTable();
            AgateScriptBridge.runScript(callContext, script);
            MOMLScriptManager.restoreLocalSymbolTable(handle, true);

            isProcessed = true;
          } else {
            // A listener whose call context is no longer valid is dropped from the iterated list
            // instead of being run.
            it.remove();
          }
        }
      }
    }

    // Sent even when a script listener has already handled the event.
    ret = context.dispatchEventToWebKit(getName(), eventName, params);
    if (ret || isProcessed) {
      return true;
    } else {
      return false;
    }
  }
} // end EventObject class
