/*
 * Lists the two kinds an object API entry can be registered as.
 */
package org.fenmevex.moml.framework.pub.objectapi;

/**
 * Whether an ObjectApi is a method or a property (reached through get/set functions).
 */
public enum ObjectApiType {
	Method,
	Property,
}
