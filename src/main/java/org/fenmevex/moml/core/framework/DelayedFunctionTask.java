/*
 * Runs the postponed remainder of a function item on a later turn. run() re-enters the saved
 * function context and switches to the saved local symbol table. runPass() then executes the
 * command and the items that match the condition; for a loop pass it advances the loop and hands
 * the next pass back to the function manager. The finally block always puts the saved state back,
 * even when the pass throws or is skipped.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.FlowControl;
import org.fenmevex.moml.framework.pub.core.MOMLFuncManager;
import org.fenmevex.moml.framework.pub.core.MOMLScriptManager;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The rest of a function item whose "delay" postponed it: its command, its nested items and, for
 * a loop pass whose condition held, the remaining passes of the loop (which schedule themselves
 * again with their delay).
 * <p>
 * It runs inside the state saved when it was scheduled: the function context (the arguments of
 * the function that was running, id from AgateScriptBridge.getBlockId) and a clone of the local
 * symbol table; both are released when it has run.
 */
public class DelayedFunctionTask implements Runnable {
	private final MOMLFuncManager funcManager;
	private final CallContext context;
	private final String cmd;
	private final int blockId;
	/**
	 * Index of the local symbol table saved when the task was scheduled; run() switches to it for
	 * the length of the pass.
	 */
	private final int symbolTableIndex;
	private final boolean resumeLoop;
	private final boolean condResult;
	private final ElementNode function;
	private final LoopState loop;

	/**
	 * @param resumeLoop true for a loop pass whose condition held: after this pass the loop goes on
	 * @param condResult whether the item's condition held, which selects its ELSECMD or other items
	 */
	public DelayedFunctionTask(MOMLFuncManager funcManager, CallContext context, String cmd, int blockId,
			int symbolTableIndex, boolean resumeLoop, boolean condResult, ElementNode function, LoopState loop) {
		this.funcManager = funcManager;
		this.context = context;
		this.cmd = cmd;
		this.blockId = blockId;
		this.symbolTableIndex = symbolTableIndex;
		this.resumeLoop = resumeLoop;
		this.condResult = condResult;
		this.function = function;
		this.loop = loop;
	}

	@Override
	public void run() {
		AgateScriptBridge.enterFunctionContext(blockId);
		// The switch returns the index of the table that was current before it, and the finally
		// block restores that table.
		int previousTable = MOMLScriptManager.restoreLocalSymbolTable(symbolTableIndex, false);
		try {
			// A call context that is no longer valid skips the pass, but the function context and
			// the symbol table are still put back.
			if (MOMLFuncManager.isValidCallContext(context)) {
				runPass();
			}
		} finally {
			MOMLScriptManager.restoreLocalSymbolTable(previousTable, true);
			AgateScriptBridge.exitFunctionContext(blockId);
		}
	}

	private void runPass() {
		if (MOMLMisc.isNotEmpty(cmd)) {
			MOMLFuncManager.executeFunctionItem(funcManager, context, function, cmd);
		}
		for (int i = 0, n = function.getItemSize(); i < n; i++) {
			ElementNode item = (ElementNode) function.getItem(i);
			// When the condition held, every item except ELSECMD runs; when it failed, only the
			// ELSECMD items run.
			if (condResult == !item.getName().equals("ELSECMD")) {
				FlowControl flow = funcManager.runFunction(context, item);
				// RETURN or BREAK ends the pass and the loop does not resume. CONTINUE only stops
				// the remaining items, so the loop still advances below.
				if (flow == FlowControl.RETURN || flow == FlowControl.BREAK) {
					return;
				}
				if (flow == FlowControl.CONTINUE) {
					break;
				}
			}
		}
		if (resumeLoop && loop != null) {
			loop.advance(context);
			if (loop.hasNext()) {
				// The increment expression is evaluated before the next pass is handed on, so that
				// pass sees its effect.
				String increment = function.getAttrValue("increment");
				if (MOMLMisc.isNotEmpty(increment)) {
					AgateScriptBridge.evaluate(context, increment);
				}
				funcManager.runFunctionWithLoop(context, function, loop);
			}
		}
	}
}
