/*
 * Extends the plain button with layered background effects: style, overlay, padding, border,
 * gloss, rounding and shape values are forwarded to an EffectManager, which builds the background
 * drawable that refresh installs on the control view. Values arrive either from the element's
 * attributes in setMOMLAttribute or from the public setters, and every setter ignores null.
 * refresh runs when a layout pass reports changed bounds. Image updates hand the new default and
 * pressed drawables to the manager and post a task guarded by updatePending. getObjectApiInfo
 * lazily builds the description of the exposed properties.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fenmevex.moml.core.framework.ClearUpdatePendingTask;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.EffectManager;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLUIEffectButton extends MOMLUIButton {

	/**
	 * Created once in the constructor and used by every effect getter and setter and by refresh.
	 */
	private EffectManager effects;
	/**
	 * Last non-null value passed to setStyle, and setStyle is its only writer.
	 */
	private String style;
	/**
	 * Set when a clear task is posted and reset by clearUpdatePending, so several image updates
	 * before the task runs post only one task.
	 */
	private boolean updatePending;

	public MOMLUIEffectButton(MOMLContext momlContext,
	        MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);

		// The control view is switched to a software layer before the effect manager exists;
		// failures are only printed, so construction continues.
		setSoftwareLayer(getCtrlView());

		effects = new EffectManager(this);
	}

	@SuppressWarnings("unchecked")
	private static void setSoftwareLayer(View view) {
		// setLayerType is looked up by reflection, so a view class without it ends in a caught
		// NoSuchMethodException and its layer type stays unchanged.
		Class classView = view.getClass();
		try {
			Method method = classView.getMethod("setLayerType", int.class,
			        Paint.class);
			method.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the task posted by scheduleRefresh, so the next image update can post again.
	 */
	public static void clearUpdatePending(MOMLUIEffectButton button) {
		button.updatePending = false;
	}

	/**
	 * Posts at most one ClearUpdatePendingTask until the flag is cleared. When the view has no
	 * handler, nothing is posted and the flag stays true, so later calls post nothing until
	 * clearUpdatePending runs.
	 */
	private void scheduleRefresh() {
		if (!updatePending) {
			updatePending = true;

			Handler handler = getHandler();
			if (handler != null) {
				handler.post(new ClearUpdatePendingTask(this));
			}
		}
	}

	public static ObjectApiInfo objApiInfo;

	public static ObjectApiInfo getObjectApiInfo() {
		// Built on the first call and cached in the static field; the parent description comes
		// from MOMLUIButton, and 14 property names are registered here with their version strings.
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(
			        "STYLEBUTTON", "1.1.2", "1.1.2", "",
			        MOMLUIButton.class);

			objApiInfo
			        .registerProperty("borderStyle", null, "1.1.4", "1.1.4", null); //$NON-NLS-1$
			objApiInfo.registerProperty("gloss", null, "1.1.4", "1.1.4", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("overlay1", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("overlay2", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("overlay3", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("overlay4", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("overlay5", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("padding1", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("padding2", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("padding3", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("padding4", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo
			        .registerProperty("padding5", null, "1.1.2", "1.1.2", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo.registerProperty("shape", null, "1.1.4", "1.1.4", null); //$NON-NLS-1$ //$NON-NLS-2$
			objApiInfo.registerProperty("style", null, "1.1.4", "1.1.4", null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return objApiInfo;
	}

	public void getBorderStyle() {
		effects.getBorderStyle();
	}

	public String getGlossEffect() {
		return effects.getGlossEffect();
	}

	public String getOverlay1() {
		return effects.getOverlay1();
	}

	public String getOverlay2() {
		return effects.getOverlay2();
	}

	public String getOverlay3() {
		return effects.getOverlay3();
	}

	public String getOverlay4() {
		return effects.getOverlay4();
	}

	public String getOverlay5() {
		return effects.getOverlay5();
	}

	public String getRoundingValue() {
		return effects.getRoundingValue();
	}

	public void getShape() {
		effects.getShape();
	}

	public String getStyle() {
		return style;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Only a layout pass that changed the bounds rebuilds the background, so relayouts with
		// the same bounds skip the drawable build.
		if (changed) {
			refresh();
		}
	}

	public void refresh() {
		// Layout params must already be set, because the size is read from them; these values can
		// be negative constants such as MATCH_PARENT rather than pixel sizes.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		int belongParentOfWidth = layoutParams.width;
		int belongParentOfHeight = layoutParams.height;
		// The smaller of the two parent ratios scales the effects uniformly; for a width ratio of
		// 1.5 and a height ratio of 1.2 the rate is 1.2.
		float parentWidthRate = Math.min(getParentWidthRatio(),
		        getParentHeightRatio());

		// The control view's current padding is captured and passed to the builder as the default
		// padding.
		Rect defaultPadding = new Rect(getCtrlView().getPaddingLeft(),
		        getCtrlView().getPaddingTop(), getCtrlView().getPaddingRight(),
		        getCtrlView().getPaddingBottom());

		Drawable dw = effects.buildBackgroundDrawable(belongParentOfWidth,
		        belongParentOfHeight, parentWidthRate, defaultPadding);
		// The new drawable replaces the whole background, and invalidate forces a redraw with it.
		getCtrlView().setBackgroundDrawable(dw);
		getCtrlView().invalidate();
	}

	public void setBorderStyle(String value) {
		if (value != null) {
			effects.setBorderStyle(value);
		}
	}

	public void setGlossEffect(String value) {
		if (value != null) {
			effects.setGlossEffect(value);
		}
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		// Style is applied first because its presets call the overlay, gloss, shape and border
		// setters. Attributes applied after it override a preset when they are present, and absent
		// ones leave the preset in place.
		setStyle(getAttrScriptResult("style"));
		setOverlay1(getAttrScriptResult("overlay1"));
		setOverlay2(getAttrScriptResult("overlay2"));
		setOverlay3(getAttrScriptResult("overlay3"));
		setOverlay4(getAttrScriptResult("overlay4"));
		setOverlay5(getAttrScriptResult("overlay5"));
		setPadding1(getAttrScriptResult("padding1"));
		setPadding2(getAttrScriptResult("padding2"));
		setPadding3(getAttrScriptResult("padding3"));
		setPadding4(getAttrScriptResult("padding4"));
		setPadding5(getAttrScriptResult("padding5"));
		setBorderStyle(getAttrScriptResult("borderStyle"));
		setGlossEffect(getAttrScriptResult("glossEffect"));
		setRounding(getAttrScriptResult("rounding"));
		setShape(getAttrScriptResult("shape"));
	}

	public void setOverlay1(String value) {
		if (value != null) {
			effects.setOverlay1(value);
		}
	}

	public void setOverlay2(String value) {
		if (value != null) {
			effects.setOverlay2(value);
		}
	}

	public void setOverlay3(String value) {
		if (value != null) {
			effects.setOverlay3(value);
		}
	}

	public void setOverlay4(String value) {
		if (value != null) {
			effects.setOverlay4(value);
		}
	}

	public void setOverlay5(String value) {
		if (value != null) {
			effects.setOverlay5(value);
		}
	}

	public void setPadding1(String value) {
		if (value != null) {
			effects.setPadding1(value);
		}
	}

	public void setPadding2(String value) {
		if (value != null) {
			effects.setPadding2(value);
		}
	}

	public void setPadding3(String value) {
		if (value != null) {
			effects.setPadding3(value);
		}
	}

	public void setPadding4(String value) {
		if (value != null) {
			effects.setPadding4(value);
		}
	}

	public void setPadding5(String value) {
		if (value != null) {
			effects.setPadding5(value);
		}
	}

	/**
	 * Unlike the other effect setters, rounding is also written back as an element attribute
	 * before it reaches the manager.
	 */
	public void setRounding(String rounding) {
		if (rounding != null) {
			setAttrValue("rounding", rounding);
			effects.setRounding(rounding);
		}
	}

	public void setShape(String value) {
		if (value != null) {
			effects.setShape(value);
		}
	}

	/**
	 * Any non-null style is stored and recorded as an attribute, but only "glossIcon" and "round"
	 * apply presets; other values change no effect. Presets go through the public setters and
	 * overwrite earlier overlay, shape and border values. "round" leaves overlay4 and gloss as
	 * they were.
	 */
	public void setStyle(String value) {
		if (value != null) {
			style = value;

			setAttrValue("style", value);

			if (value.equals("glossIcon")) {
				setOverlay4("gradation:bt|#00000000|#50000000|#00000000");
				setOverlay5("image:stripe");
				setGlossEffect("true");
				setShape("roundRect(20)");
				setBorderStyle("emboss");
			} else if (value.equals("round")) {
				setOverlay5("gradation:tb|#a0ffffff|#00000000");
				setShape("roundRect(10)");
				setBorderStyle("emboss");
			}
		}
	}

	@Override
	public void updateImage(String aPropertyKey, Drawable d, String aPath) {
		// The inherited defaultDw and pressedDw are handed to the manager between preUpdateImage
		// and postUpdateImage, so the base class's update steps run before and after the effect
		// work.
		super.preUpdateImage(aPropertyKey, d);

		effects.setDefaultImage(defaultDw);
		effects.setPressedImage(pressedDw);
		
		scheduleRefresh();

		super.postUpdateImage(aPropertyKey, aPath);
	}

}
