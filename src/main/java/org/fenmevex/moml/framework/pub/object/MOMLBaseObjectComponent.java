/*
 * Minimal MOMLComponent whose only state is the Android Context handed to initBase. getContext
 * returns null until initBase has run, and the constructor ignores the component object it
 * receives.
 */
package org.fenmevex.moml.framework.pub.object;

import android.content.Context;

import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLBaseObjectComponent implements MOMLComponent {

	private Context context;
	
	public MOMLBaseObjectComponent(MOMLObjectComponent componentObject) {
		super();
	}

	@Override
	public Context getContext() {
		return this.context;
	}

	@Override
	public ObjectApiInfo getObjectApiInfo() {
		return null;
	}

	@Override
	public String callFunction(String function_name, Object... values) {
		return null;
	}

	@Override
	public MOMLComponent getBase() {
		return null;
	}

	@Override
	public void initBase(Context context, MOMLComponent base,
			Object get_xml_data, MOMLObject father) {
		this.context = context;

	}

}
