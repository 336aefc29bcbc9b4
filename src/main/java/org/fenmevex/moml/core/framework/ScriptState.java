/*
 * Plain enum with no fields or methods of its own.
 */
package org.fenmevex.moml.core.framework;

/**
 * State of a saved script context: nothing saved, saved and not entered, entered.
 */
public enum ScriptState {
	NONE,
	SAVED,
	USE,
}
