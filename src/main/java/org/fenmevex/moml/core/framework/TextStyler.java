/*
 * Applies text color, pressed text color and font family to a BaseControl's view when that view is
 * a TextView, and records accepted values as the control's attributes. Both color setters rebuild
 * one ColorStateList from the two stored colors, so the order they are called in does not matter.
 * setFontFamily tries each listed font and uses the first typeface from the context's font manager
 * that differs from the current one.
 */
package org.fenmevex.moml.core.framework;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class TextStyler {
	
	private BaseControl binding;
	private int textColor = Color.BLACK;
	private int pressedTextColor = Color.WHITE;
	private boolean hasPressedTextColor = false;
	
	public TextStyler(BaseControl angler) {
		binding = angler;
	}

	private void applyTextColors() {
		TextView tv = this.getTextView();
		if (tv != null) {
			// Without a pressed color, one color is used for all states.
			if (!hasPressedTextColor) {
				// An empty state set matches every state.
				ColorStateList colors = new ColorStateList(new int[][]{new int[0]}, new int[] {textColor});
				tv.setTextColor(colors);
			}
			else {
				// The first matching set wins. Pressed and not focused gets pressedTextColor;
				// every other state falls through to the empty set and gets textColor.
				ColorStateList colors = new ColorStateList(new int[][]{
							new int[]{ android.R.attr.state_pressed, -android.R.attr.state_focused }, 
							new int[]{}
						}, new int[] { pressedTextColor, textColor } );
				tv.setTextColor(colors);
			}
		}
	}
	
	public TextView getTextView() {
		final View ctrlView = binding.getCtrlView();
		return ctrlView instanceof TextView ? (TextView)ctrlView : null;
	}
	
	/**
	 * An unparsable value leaves both the color and the recorded attribute unchanged.
	 */
	public final void setTextColor(final String newValue) {
		final int colorValue = MOMLColor.parseColor(newValue);
		// 12246017 marks a value that could not be parsed
		if (colorValue != 12246017) {
			textColor = colorValue;
			this.applyTextColors();
			binding.setAttrValue("textColor", newValue);
		}
	}
	
	/**
	 * An unparsable value clears the pressed color and records "auto". Colors are reapplied in
	 * both cases.
	 */
	public final void setPressedTextColor(final String newValue) {
		int colorValue = MOMLColor.parseColor(newValue);
		if (colorValue != 12246017) {
			pressedTextColor = colorValue;
			hasPressedTextColor = true;
			binding.setAttrValue("pressedTextColor", newValue);
		}
		else {
			pressedTextColor = -1;
			hasPressedTextColor = false;
			binding.setAttrValue("pressedTextColor", "auto");
		}
		
		applyTextColors();
	}
	
	public final void setFontFamily(String fontFamily) {
		TextView tv = this.getTextView();
		if (tv == null || ! MOMLMisc.isNotEmpty(fontFamily)) {
			return;
		}
		
		Typeface initTypeface = tv.getTypeface();
		// The current style is kept, so a bold view stays bold in the new font.
		int style = initTypeface != null ? initTypeface.getStyle() : Typeface.NORMAL;
		
		String[] fontNames = null;
		// '|' takes priority as the separator: "a|b,c" gives "a" and "b,c". Names are not trimmed.
		if (fontFamily.indexOf('|') >= 0) {
			fontNames = fontFamily.split("\\|");
		}
		else {
			fontNames = fontFamily.split(",");
		}
			
		for (int i = 0; i < fontNames.length; i++) {
			String fontName = fontNames[i];
			String lower = fontName.toLowerCase(Locale.US);
			
			// Font file names resolve against the element's relative path and then to a resource
			// path; other names go to the font manager as they are.
			if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
				String fontPath = MOMLMisc.resolvePath(binding.uiElement.getRelativePath(), fontName);
				String resPath = binding.getMomlContext().getResFileManager().calculateResPath(fontPath);
				fontName = resPath;
			}
			
			Typeface typeface = binding.getMomlContext().getFontManager().getTypeface(fontName, style);
			// When no name yields a different typeface, the view keeps its current one.
			if (typeface != null && typeface != initTypeface) {
				tv.setTypeface(typeface);
				break;
			}
		}
	}
}
