/*
 * Exposes the inherited baseComponent as a MOMLUIComponent: initBase also keeps the object as a
 * MOMLUIObject, and createView, onInitialUpdate, layout and onEvent each forward to baseComponent
 * cast to MOMLUIComponent.
 */
package org.fenmevex.moml.component;

import android.content.Context;
import android.view.View;

import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponent;

public class DefaultUIComponent extends DefaultObjectComponent implements
		MOMLUIComponent {

	protected MOMLUIObject uiObj;
	
	@Override
	public void initBase(Context context, MOMLComponent owner, Object handler, MOMLObject obj) {
		super.initBase(context, owner, handler, obj);
		// The cast needs obj to be a MOMLUIObject; any other MOMLObject throws ClassCastException
		// after super.initBase has already run.
		uiObj = (MOMLUIObject) obj;
	}

	@Override
	public View createView(Context context) {
		return ((MOMLUIComponent)baseComponent).createView(context);
	}
	
	@Override
	public void onInitialUpdate() {
		((MOMLUIComponent)baseComponent).onInitialUpdate();
	}
	
	@Override
	public void layout(int left, int top, int right, int bottom) {
		((MOMLUIComponent)baseComponent).layout(left, top, right, bottom);
	}
	
	@Override
	public String onEvent(String eName, String... args) {
		return ((MOMLUIComponent)baseComponent).onEvent(eName, args);
	}
}
