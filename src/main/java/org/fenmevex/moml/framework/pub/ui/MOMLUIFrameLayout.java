/*
 * Frame-layout control that passes most behaviour to MomlFrameLayoutBase and adds the
 * script-facing layout API. getObjectApiInfo maps script names to getters and setters.
 * getLayoutValue evaluates a layout expression to a number. The setMomlLayout* methods store raw
 * layout strings in slots 0 to 3 (left, top, width, height) and invalidate the layout when a
 * string changes.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;

import org.fenmevex.moml.core.framework.AgateScriptBridge;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.LayoutValueResolver;
import org.fenmevex.moml.core.framework.MomlFrameLayoutBase;
import org.fenmevex.moml.core.framework.LayoutTypeNames;
import org.fenmevex.moml.core.framework.LayoutType;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLUIFrameLayout  extends MomlFrameLayoutBase {
	public static ObjectApiInfo objApiInfo;

    public MOMLUIFrameLayout(MOMLContext momlContext) {
    	super(momlContext);
	}

	public MOMLUIFrameLayout(MOMLContext momlContext,
            MOMLUIFrameLayout superView,
            DocumentNode instance) {
		super(momlContext, superView, instance);
	}
	
	/**
	 * "{a+1}" becomes "a+1", and a string with "{" but no "}" keeps everything after the brace.
	 * The text is then resolved for the given layout type and evaluated as a number by the script
	 * engine.
	 */
	public static float getLayoutValue(CallContext callContext, MOMLUIFrameLayout instance, String scriptLayoutValue, int layoutType) {
		float result = 0.0f;
		// Only the first "{" and the first "}" are considered, so nested braces are not handled.
		int idx = scriptLayoutValue.indexOf("{");
		if (idx >= 0) {
			int idx2 = scriptLayoutValue.indexOf("}");
			if (idx2 >= 0) {
				scriptLayoutValue = scriptLayoutValue.substring(idx+1, idx2);
			} else {
				scriptLayoutValue = scriptLayoutValue.substring(idx+1);
			}
		}
		scriptLayoutValue = LayoutValueResolver.resolve(scriptLayoutValue, instance, layoutType);

		AgateScriptBridge script = new AgateScriptBridge(instance.getMomlContext(), callContext, null);
		result = (float) script.evaluateNumber(scriptLayoutValue);
		// The shared script context is cleared after each evaluation, so later evaluations do not
		// see this call's state.
		AgateScriptBridge.clearContext();
		
		return result;
	}
	
	@Override
	public void addView(MOMLUIFrameLayout child) {
		super.addView(child);
	}

	@Override
	public float getTypeRatio(int layoutType) {
		return super.getTypeRatio(layoutType);
	}

	@Override
	public boolean momlClose() {
		return super.momlClose();
	}

	@Override
	public Context getWindowContext() {
		return super.getWindowContext();
	}

	@Override
	public float getMOMLLeft(CallContext callContext) {
		return super.getMOMLLeft(callContext);
	}

	@Override
	public float getMOMLTop(CallContext callContext) {
		return super.getMOMLTop(callContext);
	}

	@Override
	public float getMOMLWidth(CallContext callContext) {
		return super.getMOMLWidth(callContext);
	}

	@Override
	public float getMOMLHeight(CallContext callContext) {
		return super.getMOMLHeight(callContext);
	}

	@Override
	public float getMOMLRight(CallContext callContext) {
		return super.getMOMLRight(callContext);
	}

	@Override
	public float getMOMLBottom(CallContext callContext) {
		return super.getMOMLBottom(callContext);
	}

	@Override
	public MOMLUIFrameLayout getParentView() {
		return super.getParentView();
	}

	@Override
	public MOMLUIContainer getParentContainer() {
		return super.getParentContainer();
	}

	@Override
	public MOMLUIFrameLayout getNextView() {
		return super.getNextView();
	}

	@Override
	public MOMLUIFrameLayout getPrevView() {
		return super.getPrevView();
	}

	@Override
	public MOMLContext getMomlContext() {
		return super.getMomlContext();
	}

	/**
	 * Empty hook that subclasses can override to react to ratio changes.
	 */
	public void onRatioChanged() {
		
	}

	@Override
	public String getFullId() {
		return super.getFullId();
	}

	@Override
	public String getMomlVisibility() {
		return super.getMomlVisibility();
	}

	@Override
	public void setMomlVisibility(String value) {
		super.setMomlVisibility(value);
	}

	@Override
	public void setMOMLLeft(float left) {
		super.setMOMLLeft(left);
	}

	@Override
	public void setMOMLTop(float top) {
		super.setMOMLTop(top);
	}

	@Override
	public void setMOMLWidth(float width) {
		super.setMOMLWidth(width);
	}

	@Override
	public void setMOMLHeight(float height) {
		super.setMOMLHeight(height);
	}
	
	/**
	 * Built once and cached statically. It exposes the position and size getters, the visible
	 * property, the setters defined below and close.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("", "1.0.0", "1.0.0", "",
                MOMLUIFrameLayout.class.getSuperclass());
		
	    	objApiInfo.registerMethod("width", "getMOMLWidth", true, 0, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("height", "getMOMLHeight", true, 0, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("left", "getMOMLLeft", true, 0, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("top", "getMOMLTop", true, 0, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("right", "getMOMLRight", true, 0, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("bottom", "getMOMLBottom", true, 0, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerProperty("visible", "MomlVisibility", "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("setWidth", "setMomlLayoutWidth", 1, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("setHeight", "setMomlLayoutHeight", 1, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("setLeft", "setMomlLayoutLeft", 1, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("setTop", "setMomlLayoutTop", 1, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("setMargin", "setMomlLayoutMargin", true, 1, "1.0.0", "1.0.0", "");
	    	objApiInfo.registerMethod("close", "momlClose", 0, "1.0.0", "1.0.0", "");
		}
       	
		return objApiInfo;
	}

	/**
	 * A numeric string such as "100" is applied at once, while a non-numeric one such as an
	 * expression fails parsing silently. In both cases the raw string goes into slot 2 and the
	 * layout is invalidated only if that string changed.
	 */
	public void setMomlLayoutWidth(String newValue) {
		try {
			super.setMOMLWidth(Float.parseFloat(newValue));
		} catch (NumberFormatException e) {
		}
		if (!getLayoutValueStr(2).equals(newValue)) {
			setLayoutValueStr(2, newValue);
			invalidateMomlLayout();
		}
	}


	/**
	 * Same flow as setMomlLayoutWidth, using slot 3 for height.
	 */
	public void setMomlLayoutHeight(String newValue) {
		try {
			super.setMOMLHeight(Float.parseFloat(newValue));
		} catch (NumberFormatException e) {
		}
		if (!getLayoutValueStr(3).equals(newValue)) {
			setLayoutValueStr(3, newValue);
			invalidateMomlLayout();
		}
	}

	
	public void setMomlLayoutLeft(String newValue) {
		// Left and top are honoured only when the real layout type equals the RELATIVE name, and
		// otherwise the call does nothing.
		if (LayoutTypeNames.names[LayoutType.RELATIVE.ordinal()].equals(getRealLayoutType())) {
			try {
				super.setMOMLLeft(Float.parseFloat(newValue));
			} catch (NumberFormatException e) {
			}
			if (!getLayoutValueStr(0).equals(newValue)) {
				setLayoutValueStr(0, newValue);
				invalidateMomlLayout();
			}
		}
	}

	/**
	 * Same rule as setMomlLayoutLeft, using slot 1 for top.
	 */
	public void setMomlLayoutTop(String newValue) {
		if (LayoutTypeNames.names[LayoutType.RELATIVE.ordinal()].equals(getRealLayoutType())) {
			try {
				super.setMOMLTop(Float.parseFloat(newValue));
			} catch (NumberFormatException e) {
			}
			if (!getLayoutValueStr(1).equals(newValue)) {
				setLayoutValueStr(1, newValue);
				invalidateMomlLayout();
			}
		}
	}

	/**
	 * Unlike the other setters, the margin always invalidates the layout, even if the value is
	 * unchanged.
	 */
	public void setMomlLayoutMargin(CallContext callContext, String newValue) {
		super.setLayoutMargin(newValue);
		invalidateMomlLayout();
	}
}
