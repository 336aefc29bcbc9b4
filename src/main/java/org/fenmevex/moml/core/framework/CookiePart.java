/*
 * Carries no behaviour of its own; callers switch on the constant.
 */
package org.fenmevex.moml.core.framework;

/**
 * Selects the side of a "name=value" cookie pair.
 */
enum CookiePart {
	NAME,
	VALUE,
}
