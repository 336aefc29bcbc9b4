/*
 * Keeps the changing state of one loop. hasNext only reads the bounds, and advance moves the index
 * on and writes it into the script variable.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.CallContext;

/**
 * Progress of one LOOP item: the index runs from start by step; "to" (end) and "count" bound it
 * when they are set (NaN when not). A loop with neither bound runs until its condition turns
 * false or a BREAK ends it.
 */
public class LoopState {
	/** Name of the script variable that holds the index, or null. */
	public String indexName;
	public float start;
	public float step = 1.0f;
	public float end = Float.NaN;
	public float count = Float.NaN;
	public float current;
	/** Number of completed passes. */
	public int iteration;

	public LoopState() {
	}

	/**
	 * Whether another pass is due: fewer than count passes done, and the index not yet past end
	 * in the direction of step.
	 */
	public boolean hasNext() {
		// Example: count 3 stops the loop once iteration reaches 3, whatever the index is.
		if (!Float.isNaN(count) && iteration >= count) {
			return false;
		}
		if (!Float.isNaN(end)) {
			// The comparison flips with the sign of step. Example: start 0, step 2, end 5 passes
			// 0, 2 and 4, and stops at 6. Start 5, step -2, end 0 passes 5, 3 and 1.
			return step < 0 ? current >= end : current <= end;
		}
		return true;
	}

	/**
	 * Moves to the next pass and stores the new index in the index variable.
	 */
	public void advance(CallContext context) {
		iteration++;
		current += step;
		if (indexName != null) {
			// The float is written as script text, so an index of 3 is assigned as 3.0.
			AgateScriptBridge.evaluate(context, indexName + "=" + current);
		}
	}
}
