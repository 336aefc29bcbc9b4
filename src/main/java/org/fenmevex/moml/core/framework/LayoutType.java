/*
 * Adding or reordering constants needs the same change in LayoutTypeNames.names.
 */
package org.fenmevex.moml.core.framework;

/**
 * Layout types a container can place its children with; the ordinal indexes
 * LayoutTypeNames.names.
 */
public enum LayoutType {
	RELATIVE,
	LINEAR,
	FLOW,
}
