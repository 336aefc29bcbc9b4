/*
 * Holds one mutable value; a NaN is kept as it is rather than rejected.
 */
package org.fenmevex.moml.core.framework;

/**
 * One value of a chart series; NaN leaves a gap (nothing is drawn for it).
 */
public final class ChartPoint {
	public float value;

	public ChartPoint(float value) {
		this.value = value;
	}
}
