/*
 * Runs scripted function items such as CMD, LOOP, RETURN, BREAK and CONTINUE, evaluating their
 * attributes through AgateScriptBridge. runFunctionWithLoop picks cmd or elseCmd, recurses into
 * child items and reports RETURN, BREAK or CONTINUE upward. executeFunctionsInOrder runs a list of
 * items inside a fresh local symbol table and stops at the first such signal. functionExecute and
 * functionExecuteForJni look up a definition by name and run its list. lastResult carries the last
 * command result out to the JNI caller, and items with a positive delay are posted to the main UI
 * handler as DelayedFunctionTask objects.
 */
package org.fenmevex.moml.framework.pub.core;

import java.util.Iterator;
import java.util.List;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.DelayedFunctionTask;
import org.fenmevex.moml.core.framework.ElementNode;
import org.fenmevex.moml.core.framework.FunctionDefinition;
import org.fenmevex.moml.core.framework.FunctionExecutor;
import org.fenmevex.moml.core.framework.JniResultKeys;
import org.fenmevex.moml.core.framework.LoopState;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLFuncManager extends FunctionExecutor {
	/**
	 * Holds the value of the most recent functionItemExecute call made by runFunctionWithLoop;
	 * functionExecuteForJni resets it to "" before a run and reports it afterwards.
	 */
	private String lastResult;
	public MOMLFuncManager(MOMLContext momlContext) {
		super(momlContext);
	}

	public static String executeFunctionItem(MOMLFuncManager funcManager, CallContext context, ElementNode function,String condition) {
		return funcManager.functionItemExecute(context, function, condition);
	}
	
	public static MOMLContext getContext(MOMLFuncManager funcManager) {
		return funcManager.momlContext;
	}

	/**
	 * A null context is invalid; a context with no parent view is valid; a parent view must be the
	 * "root" view or have a superView, and must also have an Android parent.
	 */
	public static boolean isValidCallContext(CallContext context) {
		if(context == null) {
			return false;
		}
		MOMLUIFrameLayout viewObj = context.getParent();
		if(viewObj != null) {
			if((viewObj.id.equals("root") || viewObj.superView != null) == false)		return false;
			if(viewObj.getParent() == null)		return false;
		}
		return true;
	}

	public static boolean isValidFunctionItemName(String name) {
		// Only these exact, case-sensitive names are run; runFunctionWithLoop returns NONE for any
		// other name.
		String[] cmdNames = {"CMD", "ELSECMD", "RETURN", "CONTINUE", "LOOP", "BREAK", "FUNCTIONITEM", "FUNCTIONCALL", "INIT"};
		boolean ret = false;
		for(int i = 0; i < cmdNames.length; i++) {
			if(cmdNames[i].equals(name) == true) {
				return true;
			}
		}
		return ret;
	}

	public final FlowControl runFunction(CallContext context, ElementNode function) {
		return runFunctionWithLoop(context, function, null);
	}
	/**
	 * With loop null, a LOOP item builds its LoopState from its attributes; a non-null loop is
	 * used as given and those attributes are not read again. The result is NONE unless the item
	 * itself or a child asks to return, break or continue.
	 */
	public final FlowControl runFunctionWithLoop(CallContext context, ElementNode function, LoopState loop) {
		FlowControl result = FlowControl.NONE;

		if(!MOMLFuncManager.isValidFunctionItemName(function.getName())) {
			return result;
		}		
		
		// Works on a copy so that the parent, from-function flag and source position set below do
		// not change the caller's context.
		CallContext copiedContext = context.copy();
		copiedContext.setParent(function.getCallContext().getParent());
		copiedContext.setFromFunction(true);
		copiedContext.setSrcFileInfo(
				function.getFilePath(), 
				function.getLineNumber(), 
				function.getColumnNumber());
		boolean isLoop = false;
		boolean runCmd = true;
		boolean loopCreated = false;
		String incrementExpr = null;
		// Only LOOP leaves runCmd true; every other name sets it false, so the while body below
		// runs exactly once for it.
		if(function.getName().equals("LOOP") == true) {
			isLoop = true;
			if(loop == null) {
				loop = new LoopState();
				loopCreated = true;
				String value;
				String expr;
				
				value = function.getAttrValue("index");
				if(MOMLMisc.isNotEmpty(value) == true) {
					// "index" is either "name=expr" or just "name"; "i=2" gives indexName "i" and
					// start 2, and a non-empty "from" below overrides that start.
					int equalPos = value.indexOf('=');
					if(equalPos >= 0) {
						loop.indexName = value.substring(0, equalPos).trim();
						expr = value.substring(equalPos + 1);
						if(MOMLMisc.isNotEmpty(expr)) {
							loop.start = (float) AgateScriptBridge.evaluateNumber(copiedContext, expr);
						}
					}
					else {
						loop.indexName = value;
					}
				}				

				value = function.getAttrValue("from");
				if(MOMLMisc.isNotEmpty(value) == true) {
					loop.start = (float) AgateScriptBridge.evaluateNumber(copiedContext, value);
				}				

				value = function.getAttrValue("step");
				if(MOMLMisc.isNotEmpty(value) == true) {
					loop.step = (float) AgateScriptBridge.evaluateNumber(copiedContext, value);
				}				
				else {
					loop.step = 1.0f;
				}
				
				value = function.getAttrValue("to");
				if(MOMLMisc.isNotEmpty(value) == true) {
					loop.end = (float) AgateScriptBridge.evaluateNumber(copiedContext, value);
				}				
				else {
					// A missing "to" or "count" is stored as NaN rather than a number.
					loop.end = Float.NaN;
				}

				value = function.getAttrValue("count");
				if(MOMLMisc.isNotEmpty(value) == true) {
					loop.count = (float) AgateScriptBridge.evaluateNumber(copiedContext, value);
				}				
				else {
					loop.count = Float.NaN;
				}

				loop.current = loop.start;
				loop.iteration = 0;

				if(loop.indexName != null) {
					// Float concatenation yields text such as "i=0.0"; this assignment is
					// evaluated in the caller's context, not in the copy.
					String assignScript = loop.indexName + "=" + loop.current;
					AgateScriptBridge.evaluate(context, assignScript);
				}			
	
				value = function.getAttrValue("init");
				if(MOMLMisc.isNotEmpty(value) == true) {
					AgateScriptBridge.evaluate(copiedContext, value);
				}

				// The increment is read only when the loop is created here, so a call that
				// receives an existing loop runs no increment script.
				incrementExpr = function.getAttrValue("increment");
			}
		}
		else {
			isLoop = false;
			runCmd = false;
		}
		
		String conditionStr = function.getAttrValue("condition");
		while(true) {
			boolean condResult = true;
			if(loop != null) {
				condResult = loop.hasNext();
			}
			
			if(condResult == true && conditionStr != null) {
				// For a braced condition only the text between the first "{" and the first "}" is
				// evaluated; conditionStr keeps the stripped text for later passes.
				int startBraceIdx = conditionStr.indexOf("{");
				if(startBraceIdx >= 0) {
					int endBraceIdx = conditionStr.indexOf("}");
					conditionStr = conditionStr.substring(startBraceIdx+1, endBraceIdx);
				}
				
				String evaluatedValue = AgateScriptBridge.evaluate(copiedContext, conditionStr);

				// The strings "", "0" and "false" count as false; any other result counts as true.
				if(evaluatedValue.equals("") == true || evaluatedValue.equals("0") == true ||
						evaluatedValue.equals("false") == true) {
					condResult = false;
				}
			}
			
			// A flow signal is raised only when the condition holds, so a BREAK whose condition is
			// false returns NONE.
			if(condResult == true && function.getName().equals("RETURN") == true) {
				result = FlowControl.RETURN;
			}
			if(condResult == true && function.getName().equals("BREAK") == true) {
				result = FlowControl.BREAK;
			}
			if(condResult == true && function.getName().equals("CONTINUE") == true) {
				result = FlowControl.CONTINUE;
			}
	
			String cmd;
			if(condResult == true) {
				cmd = function.getAttrValue("cmd");
			}
			else {
				cmd = function.getAttrValue("elseCmd");
			}
			
			// Leaves when the chosen branch has no command and the item has no children.
			if(!(MOMLMisc.isNotEmpty(cmd) == true || function.getItemSize() > 0)) {
				break;
			}
			
			long delay = -1;	
			
			// the first pass of a newly created loop runs without delay
			if(!loopCreated) {
				String delayStr = function.getAttrValue("delay");
				if(delayStr != null && delayStr.length() > 0) {
					// The result is passed to postDelayed as milliseconds; zero or a negative
					// value runs the pass immediately.
					delay = AgateScriptBridge.evaluateLong(copiedContext, delayStr);
				}
			}
			
			if(delay > 0) {
				// Captures the current block id and a clone of the local symbol table for the
				// delayed task. Setting runCmd false ends this call's loop, so any further passes
				// are left to the task, which receives the loop state.
				int blockId = AgateScriptBridge.getBlockId();
				boolean needsDecreaseBlockCall = (isLoop == true && condResult == true);
				int symbolTableIndex = MOMLScriptManager.cloneLocalSymbolTable();
				momlContext.mainUIHandler.postDelayed(new DelayedFunctionTask(this, copiedContext, cmd, blockId, symbolTableIndex, needsDecreaseBlockCall, condResult, function, loop), delay);
				runCmd = false;
			}
			else {
				String value;
				
				value = functionItemExecute(copiedContext, function, cmd);

				lastResult = value;
			
				int size = function.getItemSize();
				for(int i = 0; i < size; i++) {
					ElementNode item = (ElementNode) function.getItem(i);
					// Children named ELSECMD run only when the condition is false; every other
					// child runs only when it is true.
					if(condResult == !item.getName().equals("ELSECMD")) {
						FlowControl ret = runFunction(copiedContext, item);
						if(ret == FlowControl.RETURN) {
							return FlowControl.RETURN;
						}
						// Inside a loop, BREAK stops further passes and CONTINUE skips the
						// remaining children and moves to the next pass; outside a loop both are
						// passed up to the caller.
						if(isLoop == true) {
							if(ret == FlowControl.BREAK) {
								runCmd = false;
								break;
							}
							else if(ret == FlowControl.CONTINUE) {
								break;
							}
						}
						else {
							if(ret == FlowControl.BREAK) {
								return FlowControl.BREAK;
							}
							else if(ret == FlowControl.CONTINUE) {
								return FlowControl.CONTINUE;
							}
						}
					}
				}
			}

			// The loop advances only while runCmd is still true, so no advance follows a break, a
			// delayed post or a non-loop item.
			if(runCmd && loop != null) {
				loop.advance(copiedContext);
				runCmd = loop.hasNext();
			} 
						
			// The increment script runs only when another pass will follow.
			if(runCmd == true && MOMLMisc.isNotEmpty(incrementExpr) == true) {
				AgateScriptBridge.evaluate(copiedContext, incrementExpr);
			}
			
			// Stops when there is no next pass or the condition failed, so a LOOP whose condition
			// is false runs its else branch once and exits.
			if(!(runCmd && condResult == true)) {
				break;
			}

			// Later passes are no longer the first pass, so they honour the "delay" attribute.
			loopCreated = false;
		}	
		
		return result;
	}

	/**
	 * A null context is replaced by the first item's call context, which is then kept for the rest
	 * of the list. The local symbol table created here is restored after the loop, including after
	 * an early stop.
	 */
	public final void executeFunctionsInOrder(CallContext context, List functionList) {
		if(functionList == null)
			return;
		
		FlowControl flowControl;
		Iterator iterator = functionList.iterator();
		CallContext runningContext = context;
		
		int symbolTableIndex = MOMLScriptManager.createLocalSymbolTable();			
		while(iterator.hasNext() == true) {		
			ElementNode function = (ElementNode)iterator.next();
			
			if(runningContext == null) {
				runningContext = function.getCallContext();
			}
			
			flowControl = runFunction(runningContext, function);
			// Any flow signal from a top-level item ends the whole list.
			if(flowControl == FlowControl.RETURN || 
					flowControl == FlowControl.CONTINUE ||
					flowControl == FlowControl.BREAK) {
				break;
			}
		}
		MOMLScriptManager.restoreLocalSymbolTable(symbolTableIndex, true);
	}

	/**
	 * Returns "" whether or not the name is found; an unknown name runs nothing and sets no error.
	 */
	public String functionExecute(CallContext context, String name) {

		FunctionDefinition functions = getFunctions(context, name);
		
		if(functions != null) {
			executeFunctionsInOrder(context, functions.getFunctionList());		
		}
		
		return "";
	}

	/**
	 * result[0] stays 0 unless the function list actually ran. An unknown name sets
	 * "script.functionNotFound", and a definition with a null list leaves result[0] at 0 with no
	 * error. Any exception is printed and recorded as "function.error".
	 */
	public Object[] functionExecuteForJni(CallContext context, String name) {
		Object[] result = new Object[JniResultKeys.RESULT_COUNT];
		result[0] = 0;
		lastResult = "";

		boolean wasExecuted = false;
		try {
			FunctionDefinition functions = getFunctions(context, name);
	        
	        if(functions == null) {
	       		momlContext.setError("script.functionNotFound", 
	       				null, 
	       				"function." + name);
	       		
	        }
	        else {
		        List functionList = functions.getFunctionList();
		        if(functionList != null) {
		        	executeFunctionsInOrder(context, functionList);
		    		wasExecuted = true;
		        }
	        }

	        if(wasExecuted == true) {
		        result[0] = JniResultKeys.SUCCESS;
		        result[JniResultKeys.TYPE_INDEX] = lastResult.getClass().getName();
		        result[JniResultKeys.VALUE_INDEX] = lastResult;
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
	   		momlContext.setError("function.error", "Error in function", "function." + name);		
		}
		return result;
	}

	public int getParameterIndexForJni(CallContext context, String functionName, String parameterName) {
		// Only the part after the last dot is looked up, so "a.b.f" finds "f"; the result is -1
		// when no definition exists.
		int dotIdx = functionName.lastIndexOf('.');
		String actualFunctionName = functionName;
		if(dotIdx != -1) {
			actualFunctionName = functionName.substring(dotIdx + 1);
		}
		
		FunctionDefinition def = getFunctions(context, actualFunctionName);
		int ret = -1;
		if(def != null) {
			ret = def.getParameterIndex(parameterName);
		}
		return ret;
	}

}
