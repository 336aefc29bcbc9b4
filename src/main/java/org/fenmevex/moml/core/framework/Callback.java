/*
 * One method with no arguments, which the transition code calls when the transition ends.
 */
package org.fenmevex.moml.core.framework;

/**
 * Told when a screen transition (ViewUtils.sendEvent) has ended.
 */
interface Callback {
	void onComplete();
}
