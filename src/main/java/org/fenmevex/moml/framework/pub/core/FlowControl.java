/*
 * Four plain constants that carry no data.
 */
package org.fenmevex.moml.framework.pub.core;

/**
 * How a function item ended: normally, or by RETURN, BREAK or CONTINUE.
 */
public enum FlowControl {
	NONE,
	RETURN,
	BREAK,
	CONTINUE,
}
