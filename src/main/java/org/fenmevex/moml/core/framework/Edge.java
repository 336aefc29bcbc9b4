/*
 * Four sides of a rectangle, declared in the order left, top, right, bottom.
 */
package org.fenmevex.moml.core.framework;

public enum Edge { LEFT, TOP, RIGHT, BOTTOM, };
