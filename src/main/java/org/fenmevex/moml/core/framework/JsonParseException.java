/*
 * A checked exception that carries the parser's message and the original cause.
 */
package org.fenmevex.moml.core.framework;

/**
 * Text given to JsonData that is not JSON.
 */
public class JsonParseException extends Exception {
	public JsonParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
