/*
 * An interface with no methods; implementing it only tags a class's type.
 */
package org.fenmevex.moml.core.framework;

public interface MarkerInterface {
	
}
