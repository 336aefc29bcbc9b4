/*
 * There are only these two values, so an image on its view is either shown or hidden, with no
 * third state.
 */
package org.fenmevex.moml.core.framework;

/**
 * How a requested image is shown on its view: SHOW puts the image on the view, HIDE takes it off
 * (the view gets no drawable) while the image stays loaded for a later SHOW.
 */
public enum DisplayMode {
	SHOW,
	HIDE,
}
