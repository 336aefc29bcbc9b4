/*
 * Lookup is by ordinal: names[LayoutType.FLOW.ordinal()] gives "flow". Keep the order in step with
 * the enum.
 */
package org.fenmevex.moml.core.framework;

/**
 * Attribute spelling of each LayoutType, indexed by its ordinal.
 */
public final class LayoutTypeNames {
	public static final String[] names = { "relative", "linear", "flow" };

	private LayoutTypeNames() {
	}
}
