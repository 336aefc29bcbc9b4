/*
 * Callback that SwitchThumbView.setChecked calls with itself and the new state.
 */
package org.fenmevex.moml.core.framework;

/**
 * Told when a switch (MOMLBaseSwitch) turns on or off.
 */
public interface SwitchCheckedChangeListener {
	void onCheckedChanged(SwitchThumbView thumb, boolean checked);
}
