/*
 * Constants only; the class cannot be instantiated. Several names are aliases, so code may use any
 * of them for the same slot or status.
 */
package org.fenmevex.moml.core.framework;

/**
 * Layout of the Object[] results handed back to the native script engine: slot 0 holds the
 * status (Integer 0 for no value, 1 for a value), slot 1 the class name of the value and slot 2
 * the value itself.
 */
public final class JniResultKeys {
	/** Number of slots in a result array. */
	public static final int RESULT_LENGTH = 3;
	/**
	 * RESULT_COUNT and LENGTH hold the same value as RESULT_LENGTH, 3.
	 */
	public static final int RESULT_COUNT = RESULT_LENGTH;
	public static final int LENGTH = RESULT_LENGTH;

	/** Slot of the value's class name. */
	public static final int TYPE_INDEX = 1;

	/** Slot of the value. */
	public static final int VALUE_INDEX = 2;
	public static final int RESULT_VALUE_INDEX = VALUE_INDEX;

	/** Status of a result that carries a value. */
	public static final Integer RESULT_STATUS = Integer.valueOf(1);
	/**
	 * RESULT_OK and SUCCESS refer to the same Integer as RESULT_STATUS, 1.
	 */
	public static final Integer RESULT_OK = RESULT_STATUS;
	public static final Integer SUCCESS = RESULT_STATUS;

	private JniResultKeys() {
	}
}
