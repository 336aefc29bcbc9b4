/*
 * Names the options that follow the ':' of an align value, in the order AlignNames.alignOptions
 * lists their words.
 */
package org.fenmevex.moml.core.framework;

/**
 * Options after the ':' of an align value ("linear:vertical|center"). The ordinal indexes
 * AlignNames.alignOptions, so that array lists the option words in this order.
 */
public enum AlignOption {
	VERTICAL,
	HORIZONTAL,
	WIDESIDE,
	NARROWSIDE,
	CENTER,
	VCENTER,
	HCENTER,
	LEFT,
	RIGHT,
	HFILL,
	HJUSTIFY,
	TOP,
	BOTTOM,
	VFILL,
	VJUSTIFY,
	FILL,
	JUSTIFY,
	SUBCENTER,
	SUBLEFT,
	SUBRIGHT,
	SUBTOP,
	SUBBOTTOM,
}
