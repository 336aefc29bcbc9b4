/*
 * Extends the label control with an editable Android EditText, created lazily by getCtrlView and
 * wired to touch, text-change and focus listeners. After the label's own setup, setMOMLAttribute
 * reads the edit attributes (placeholder and its color, input language, return key, enable,
 * maxLength and focus). Most of these appliers store the value back with setAttrValue before
 * changing the widget. registerInputView tells the UI manager which EditText takes keyboard input
 * and how far to offset for the keyboard. getDefaultAttrValue supplies defaults for the edit-only
 * attribute names and defers the rest to the label.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.fenmevex.moml.core.framework.ContainerResolver;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.EditTextActionListener;
import org.fenmevex.moml.core.framework.EditTextFocusListener;
import org.fenmevex.moml.core.framework.EditTextTouchListener;
import org.fenmevex.moml.core.framework.EditTextWatcher;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIEditText extends MOMLUILabel {
	/**
	 * Built once by getObjectApiInfo and shared by every instance.
	 */
	public static ObjectApiInfo objApiInfo = null;

	public MOMLUIEditText(MOMLContext context, MOMLUIFrameLayout parent,
			DocumentNode element) {
		super(context, parent, element);
	}

	private void applyMaxLength(String maxLength) {
		setAttrValue("maxLength", maxLength);
		// A null or empty value removes every length limit; the filter array is replaced whole, so
		// "10" leaves only LengthFilter(10).
		if (MOMLMisc.isNotEmpty(maxLength)) {
			int intMaxLength = MOMLMisc.toInt(maxLength);
			getCtrlView().setFilters(new InputFilter[] { new InputFilter.LengthFilter(intMaxLength) });
		}
		else {
			getCtrlView().setFilters(new InputFilter[] { });
		}
	}

	public static void prepareKeyboardFor(MOMLUIEditText element){
		element.registerInputView();
	}

	public static View getCtrlViewOf(MOMLUIEditText element) {
		return element.ctrlView;
	}

	private void registerInputView() {

		ContainerResolver imeManager = getMomlContext().getUIManager();
		// Registers only when another view is current, so refocusing the same field keeps its
		// offset; a margin of 20 with a parent height ratio of 1.5 gives an offset of 30,
		// truncated to int.
		if(imeManager.getInputView()!= ctrlView){
			imeManager.setInputView((EditText)ctrlView);
			float keyboardMargin = MOMLMisc.toFloat(getAttrValue("keyboardMargin"));
			if (keyboardMargin != 0)
				keyboardMargin *= getParentHeightRatio();
			imeManager.setKeyboardOffset((int)keyboardMargin);
		}
	}

	private void applyEnable(String enable) {
		setAttrValue("enable", enable);
		// Only the exact string "false" disables the field; any other value, "FALSE" included,
		// enables it.
		boolean intEnable;
		if (enable.equals("false"))
			intEnable = false;
		else
			intEnable = true;
		// All four flags change together, so a disabled field can be neither tapped nor focused.
		getCtrlView().setClickable(intEnable);
		getCtrlView().setEnabled(intEnable);
		getCtrlView().setFocusable(intEnable);
		getCtrlView().setFocusableInTouchMode(intEnable);

	}

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			// "focused" maps to the getMomlFocused and setMomlFocused accessors, and "placeHolder"
			// is registered as an alias of "placeholder".
			objApiInfo = ObjectApiInfo.createObjectApiInfo("EDIT", "1.1.6", "1.0.0", "", MOMLUIEditText.class.getSuperclass());
			objApiInfo.registerMethod("setHint", null, 1, "1.0.0", "1.0.0", "1.1.1");
			objApiInfo.registerProperty("placeHolder", "placeholder", "1.1.1", "1.1.1", "1.1.2");
			objApiInfo.registerProperty("placeholder", null, "1.1.2", "1.1.2", "");
			objApiInfo.registerProperty("placeholderColor", null, "1.1.6", "1.1.6", "");
			objApiInfo.registerProperty("onReturnKey", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("returnKeyType", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("focused", "MomlFocused", "1.1.4", "1.1.4", "");
		}
		return objApiInfo;

	}

	@Override
	public EditText getCtrlView() {
		// Created on the first call and added as a child, so any setter may run first; the
		// getCtrlView calls below already find ctrlView set and do not recurse.
		if(ctrlView == null){
			ctrlView = new EditText(getWindowContext());
			getCtrlView().setFilters(new InputFilter[] {});
			ctrlView.setScrollContainer(false);
			ctrlView.setOnTouchListener(new EditTextTouchListener(this));
			getCtrlView().addTextChangedListener(new EditTextWatcher(this));
			getCtrlView().setOnFocusChangeListener(new EditTextFocusListener(this));
			addView(ctrlView);
		}
		return (EditText)ctrlView;
	}


	@Override
	protected final String getDefaultAttrValue(String attrName) {
		// Names not listed here fall through to the label's defaults.
		if (attrName.equals("placeholder")) {
			return "";
		}
		else if (attrName.equals("language")) {
			return "";
		}
		else if (attrName.equals("enable")) {
			return "true";
		}
		else if (attrName.equals("textFormat")) {
			return "text";
		}
		else if (attrName.equals("returnKeyType")) {
			return "unspecified";
		}
		else if (attrName.equals("onReturnKey")) {
			return "";
		}
		else if (attrName.equals("returnKeyText")) {
			return "";
		}
		else if (attrName.equals("focused")) {
			return "false";
		}

		return super.getDefaultAttrValue(attrName);
	}


	public boolean getMomlFocused() {
		return getCtrlView().isFocused();
	}


	public void setHint(String strHint) {
		if (strHint != null) {
			getCtrlView().setHint(strHint);
		}
	}

	public void setLanguage(String strLanguage) {
		if (MOMLMisc.isNotEmpty(strLanguage)) {
			setAttrValue("language", strLanguage);
			if (strLanguage.equals("english")) {
				// For English, the input type changes only while textFormat is "text"; other
				// formats keep their type and get only the IME hint.
				if (getAttrValue("textFormat").equals("text"))
					getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); 

				getCtrlView().setPrivateImeOptions("defaultInputmode=english;");
			} 
			else if (strLanguage.equals("korean")) {
				getCtrlView().setPrivateImeOptions("defaultInputmode=korean;"); 
			}
			else {
				// Other names pass through, so "japanese" gives "defaultInputmode=japanese;"; an
				// empty or null language sends an empty mode and leaves the attribute unchanged.
				getCtrlView().setPrivateImeOptions("defaultInputmode=" + strLanguage + ";"); 
			}
		}
		else {
			getCtrlView().setPrivateImeOptions("defaultInputmode=;"); 			
		}
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		// Deprecated names are copied before the new ones are read, so layouts using inputOption
		// or placeHolder still apply.
		copyDeprecatedAttr("inputOption", "returnKeyType");
		copyDeprecatedAttr("placeHolder", "placeholder");
		setPlaceholder(parseLayoutAttrScript("placeholder"));
		setPlaceholderColor(parseLayoutAttrScript("placeholderColor"));
		setLanguage(getAttrScriptResult("language"));
		setReturnKeyType(parseLayoutAttrScript("returnKeyType"));
		setOnReturnKey(parseLayoutAttrScript("onReturnKey"));
		applyEnable(getAttrScriptResult("enable"));
		applyMaxLength(getAttrScriptResult("maxLength"));
		// Focus is applied last, after every other setting, with false as the fallback value.
		setMomlFocused(MOMLMisc.toBoolean(parseLayoutAttrScript("focused"), false));
	}


	public void setMomlFocused(boolean focused)
	{
		if (focused)
		{
			// The keyboard is shown only when focus was granted, and registerInputView runs first
			// so the UI manager already targets this field.
			if (getCtrlView().requestFocus())
			{
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				registerInputView();
				imm.showSoftInput(getCtrlView(), InputMethodManager.SHOW_IMPLICIT);
			}
		}
		else
		{
			if (getCtrlView().isFocused())
			{
				getCtrlView().clearFocus();
			}
		}
	}


	public void setOnReturnKey(String action) {
		setAttrValue("onReturnKey", action);
		// An empty action attaches nothing and does not remove a listener set earlier.
		if (MOMLMisc.isNotEmpty(action)) {
			getCtrlView().setOnEditorActionListener(new EditTextActionListener(this));
		}
	}

	public void setPlaceholder(String strPlaceHolder) {
		setAttrValue("placeholder", strPlaceHolder);
		getCtrlView().setHint(strPlaceHolder);
	}

	public void setPlaceholderColor(String placeholderColor) {
		// Values that are not colors are ignored, leaving the stored attribute and the hint color
		// unchanged.
		if (MOMLColor.isColor(placeholderColor))
		{
			setAttrValue("placeholderColor", placeholderColor);
			getCtrlView().setHintTextColor(MOMLColor.parseColor(placeholderColor));
		}
	}

	public void setReturnKeyType(String strInput) {

		setAttrValue("returnKeyType", strInput);
		EditText editText = getCtrlView();
		// Unrecognized values leave the current IME options in place; "default" and "unspecified"
		// both map to IME_ACTION_UNSPECIFIED.
		if (strInput.equals("done")) {
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else if (strInput.equals("go")) {
			editText.setImeOptions(EditorInfo.IME_ACTION_GO);
		}
		else if (strInput.equals("next")) {
			editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		else if (strInput.equals("none")) {
			editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
		}
		else if (strInput.equals("search")) {
			editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}
		else if (strInput.equals("send")) {
			editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		}
		else if (strInput.equals("unspecified")) {
			editText.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
		}
		else if (strInput.equals("default")) {
			editText.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
		}

		// Toggle the enabled state so a focused field picks up the new IME action
		if ((editText.isFocused()) && ( editText.isEnabled())) {
			editText.setEnabled(false);
			editText.setEnabled(true);
		}
	}
}
