/*
 * Keeps named script variables in memory, one Bundle per name holding a "type" code and a "value".
 * setValue stores or removes an entry, and getValue reads it back into a result array laid out by
 * JniResultKeys with the status in slot 0.
 */
package org.fenmevex.moml.framework.pub.object;

import android.os.Bundle;

import java.util.HashMap;

import org.fenmevex.moml.core.framework.JniResultKeys;

public class MOMLUserVariable {

	private HashMap bundles = new HashMap();

	/**
	 * Slot 0 stays 0 when no variable has this name. Integer, Long and Double entries all come
	 * back as Double, so a stored Long 5 reads as 5.0. Type 5 entries report RESULT_OK but fill
	 * neither the type slot nor the value slot.
	 */
	public Object[] getValue(String objName, String function, Object[] parameters) {

		Object[] returnVal = new Object[JniResultKeys.RESULT_LENGTH];
		returnVal[0] = 0;

		Bundle bundle = (Bundle)bundles.get(function);
		if (bundle == null) {
			return returnVal;
		}

		returnVal[0] = JniResultKeys.RESULT_OK;
		int type = bundle.getInt("type");
		if (0 == type) {
			returnVal[JniResultKeys.TYPE_INDEX] = String.class.getName();
			returnVal[JniResultKeys.VALUE_INDEX] = bundle.getString("value");
		} else if (1 == type || 3 == type || 2 == type) {
			returnVal[JniResultKeys.TYPE_INDEX] = Double.class.getName();
			returnVal[JniResultKeys.VALUE_INDEX] = 1 == type ? (double) bundle.getInt("value")
					: 2 == type ? (double) bundle.getLong("value") : bundle.getDouble("value");
		}

		return returnVal;
	}

	public Object[] setValue(String objName, String function, Object parameter) {

		Object[] returnVal = new Object[JniResultKeys.RESULT_LENGTH];
		returnVal[0] = JniResultKeys.RESULT_OK;

		// Passing null deletes the variable, and a later getValue for that name reports status 0.
		if (parameter == null) {
			bundles.remove(function);
		} else {

			// An existing Bundle for the name is reused, and each put overwrites the earlier key.
			Bundle bundle = (Bundle)bundles.get(function);
			if (bundle == null) {
				bundle = new Bundle();
				bundles.put(function, bundle);
			}

			Class paramType = parameter.getClass();
			// 0: String, 1: Integer, 2: Long, 3: Double, 5: 그 외
			int type = 0;
			if (paramType.getName().equals(Double.class.getName()) ) {
				type = 3;
			}
			else if (paramType.getName().equals(Integer.class.getName()) ) {
				type = 1;
			} else if (paramType.getName().equals(Long.class.getName()) ) {
				type = 2;
			} else if (!paramType.getName().equals(String.class.getName()) ) {
				type = 5;
			}
			bundle.putInt("type", type);

			if (paramType.getName().equals(Double.class.getName()) ) {
				bundle.putDouble("value", ((Double)parameter).doubleValue());
			}
			else if (paramType.getName().equals(Integer.class.getName()) ) {
				bundle.putInt("value", ((Integer)parameter).intValue());
			} else if (paramType.getName().equals(Long.class.getName()) ) {
				bundle.putLong("value", ((Long)parameter).longValue());
			} else if (paramType.getName().equals(String.class.getName()) ) {
				bundle.putString("value", (String)parameter);
			}

		}
		
		return returnVal;
	}
}
