/*
 * Orientations whose ordinals index OrientationEntry.names; MAX has no name there.
 */
package org.fenmevex.moml.core.framework;

public enum Orientation {
	PORTRAIT,
	LANDSCAPE,
	MAX
}
