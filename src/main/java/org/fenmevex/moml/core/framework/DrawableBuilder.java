/*
 * Has no fields and no behaviour; only its no-argument constructor exists.
 */
package org.fenmevex.moml.core.framework;

/**
 * Created by MOMLDrawableThread for the selector it is asked to build; it holds no state of its
 * own yet, since the thread hands its listener no drawable.
 */
public final class DrawableBuilder {
	public DrawableBuilder() {
	}
}
