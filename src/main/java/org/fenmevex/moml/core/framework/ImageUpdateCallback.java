/*
 * A single hook with no arguments and no result; implementers act when onActive is called, and no
 * data comes with it.
 */
package org.fenmevex.moml.core.framework;

/**
 * A control that puts its state on a map once the map's fragment is active (its view made and
 * its activity created); see MapSupportFragment.
 */
public interface ImageUpdateCallback {
	void onActive();
}
