/*
 * Names the words of the resize shorthand, in the order AlignNames.directions lists them.
 */
package org.fenmevex.moml.core.framework;

/**
 * Words of the resize shorthand ("left|right|bottom|fill"). The ordinal indexes
 * AlignNames.directions, so that array lists the words in this order.
 */
public enum AlignDirection {
	LEFT,
	RIGHT,
	BOTTOM,
	FILL,
}
