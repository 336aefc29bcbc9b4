/*
 * One tab of a tab bar. It is a control with an ImageView, whose background is a state-list
 * drawable built from four state images, and an optional centred TextView for the "text"
 * attribute. setMOMLAttribute creates the image view and text view first and then applies fontSize
 * and textAlign, since those need the views to exist. When the constructor gets a document node,
 * it installs a click handler that reports the tab's index to the given listener and then fires
 * the node's onClick script. Selection is passed to the image view so its background can follow
 * the state.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.LayoutValueResolver;
import org.fenmevex.moml.core.framework.StateDrawableHelper;
import org.fenmevex.moml.core.framework.UIClickListener;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class MOMLUITab extends BaseControl {

	private ImageView imageView = null;
	private TextView textView;
	private boolean selected = false;
	private int index;

	public MOMLUITab(MOMLContext context, MOMLUIFrameLayout superView,
			DocumentNode uiElement, UIClickListener eventUIlistener, int index) {
		super(context, superView, uiElement);
		// The index is the tab's position in the bar, and the click handler reports it back to the
		// listener.
		this.index = index;
		if (uiElement != null)
			setTabClickListener(eventUIlistener);
	}

	public ImageView getImg() {
		return imageView;
	}

	public boolean getSelected() {
		return selected;
	}

	/* UI View creation */
	private void createImageView() {
		imageView = new ImageView(this.getWindowContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		addView(imageView);
	}

	/**
	 * With no text attribute no TextView is made and textView stays null, so setText and
	 * applyFontSize then do nothing.
	 */
	private void createTextView(String string) {
		if (string != null) {
			textView = new TextView(this.getWindowContext());
			addView(textView);
			textView.setGravity(Gravity.CENTER);
			textView.setText(string);
		}
	}

	private void applyFontSize(String fontSizeStr) {
		if (fontSizeStr == null)
			return;
		float fontSize = LayoutValueResolver.resolveFloat(fontSizeStr, this);
		// -1 means the font size could not be resolved; no text view exists without a text attribute
		if (fontSize != -1.0F && textView != null) {
			// The resolved value is applied as raw pixels, not scaled sp.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
	}

	@Override
	public void updateImage(String attrName, Drawable drawable, String resPath) {
		// preUpdateImage runs first, and then defaultDw, pressedDw, checkedDw and pressedCheckedDw
		// are combined into one state list.
		super.preUpdateImage(attrName, drawable);
		// Build the state list background from the state images
		StateDrawableHelper bHelper = new StateDrawableHelper();
		StateListDrawable stateDrawable = bHelper.buildStateDrawable(
				defaultDw, pressedDw, checkedDw, pressedCheckedDw);
		// This relies on createImageView having already run in setMOMLAttribute.
		imageView.setBackgroundDrawable(stateDrawable);

		super.postUpdateImage(attrName, resPath);
	}

	@Override
	public void setSelected(boolean selected) {
		// Before the image view exists, selection goes to the base control. After that, only the
		// image view is marked, so its state-list background can show the change.
		if (imageView == null) {
			super.setSelected(selected);
			this.selected = selected;
			return;
		}
		imageView.setSelected(selected);
		this.selected = selected;
	}

	public void setText(String text) {
		if (textView == null || text == null)
			return;

		textView.setText(text);
	}

	public void setTextAlign(String direction) {
		if (direction != null)
			setViewAlign(direction, textView);
	}

	/* Listener set, handler set */
	public void setTabClickListener(final UIClickListener listener) {
		// A click tells the bar which tab to select, then runs the tab's onClick.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onUIClick(index);
				// The listener runs before the script, so the bar's selection is already updated
				// when the onClick script sees it.
				fireEventWithScript("onClick", getAttrValue("onClick"));
			}
		});
	}

	/* MOML Document Node, Method get/set */
	@Override
	protected final String getDefaultAttrValue(String attrName) {
		// don't use
		return null;
	}

	/* Virtual Method */
	@Override
	protected void setMOMLAttribute() {
		// The base attributes are applied before this tab builds its child views.
		super.setMOMLAttribute();
		// Popup tab attributes
		final String defaultImg = getAttrValue("defaultImg");
		final String pressedImg = getAttrValue("pressedImg");
		final String checkedImg = getAttrValue("checkedImg");
		final String pressedCheckedImg = getAttrValue("pressedCheckedImg");

		createImageView();
		createTextView(getAttrValue("text"));
		applyFontSize(getAttrValue("fontSize"));
		setTextAlign(getAttrValue("textAlign"));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

}
