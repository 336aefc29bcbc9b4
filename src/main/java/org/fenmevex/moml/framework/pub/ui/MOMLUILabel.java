/*
 * A label control that puts an Android TextView inside itself and maps document attributes onto
 * that view. getCtrlView creates the view on first use, and every setter goes through it.
 * setMOMLAttribute applies each changed attribute in a fixed order through a setter that stores
 * the value and updates the view; text color, pressed color and font family are handed to a
 * TextStyler. Setters that can change wrapping record the line count first and then call
 * invalidateIfLineCountChanged to re-layout. applyMultiLine chooses single- or multi-line mode
 * from the attribute, the text and the height. An optional FontFitViewProcessor receives the
 * maximum and minimum text sizes.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.LayoutValueResolver;
import org.fenmevex.moml.core.framework.LabelTextView;
import org.fenmevex.moml.core.framework.TextStyler;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUILabel extends BaseControl {
	
	/**
	 * Built on the first call to getObjectApiInfo and shared by every instance afterwards.
	 */
	public static ObjectApiInfo objApiInfo;	
	/**
	 * Raw map shared by all labels and filled on the first getDefaultAttrValue call; names it
	 * lacks fall back to the superclass.
	 */
	private static HashMap defaultAttrValues;
	/**
	 * Stays null until setFontFit is called; while null, every font-size limit update is skipped.
	 */
	private FontFitViewProcessor fontFit;	
	private TextStyler textStyler = new TextStyler(this);
	/**
	 * Reset and set only by setFontStyle and read only by setText, so an underline shows up the
	 * next time text is set.
	 */
	private boolean underlined;

	public MOMLUILabel(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);	
		
		// Creates and attaches the TextView at once, so setters called before the first layout
		// already have a view to work on.
		getCtrlView();
	}

	/**
	 * If bit 1 of the auto-size mode is set, the layout is always invalidated. Otherwise it is
	 * invalidated, and images are requested, only when the layout value holds "auto" and the line
	 * count differs from a positive old count. An old count of 0, which a TextView reports before
	 * it has a layout, never triggers this.
	 */
	private void invalidateIfLineCountChanged(int oldLineCount) {
		if ((this.getAutoSizeMode() & 1) == 1) {
			invalidateMomlLayout();
		} else {
			if (oldLineCount > 0 && hasAutoLayout()) {
				int newLineCount = getCtrlView().getLineCount();					
				if (oldLineCount != newLineCount) {
					invalidateMomlLayout();
					requestImageLoading();
				}
			}
		}
	}

	/**
	 * "true" and "false" force the mode. Any other value checks the text for a newline and then
	 * compares the height with three times the font size. For example, fontSize 14 gives a limit
	 * of 42, so a height of 50 is multi-line and a height of 40 is single-line.
	 */
	private void applyMultiLine() {
		int multiLine = 0;

		String attrValue = getAttrValue("multiLine");
		if (attrValue.equals("true")) {
			multiLine = 1;
		} else if (attrValue.equals("false")) {
			multiLine = 0;
		} else {
			String text = getAttrValue("text");
			if (text != null && text.indexOf('\n') >= 0) {
				multiLine = 1;
			} else {
				float fontSize = LayoutValueResolver.resolveSize(getAttrValue("fontSize"), this);		
				if (ctrlLayoutValues[3] > fontSize * 3) {	// height > fontSize * 3
					multiLine = 1;	// auto
				} else {
					multiLine = 0;
				}
			}
		}

		// Read before the line settings change, so the multi-line flag below is compared against
		// the view's current input type.
		int inputType = getCtrlView().getInputType();
		if (multiLine == 0) {
			// setLines(1) fixes the view at one line's height; multi-line mode lifts the line cap.
			getCtrlView().setLines(1);
		} else {
			getCtrlView().setMaxLines(Integer.MAX_VALUE);
		}

		boolean horizontallyScrolling = false;
		int gravity = getCtrlView().getGravity();
		// Only single-line text whose horizontal gravity is neither centered nor right is allowed
		// to scroll sideways; the other gravities keep scrolling off.
		if (multiLine == 0 && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT) {
			horizontallyScrolling = true;
		}

		getCtrlView().setHorizontallyScrolling(horizontallyScrolling);

		// 0xF masks the input-type class bits, so the multi-line flag is kept in step with the
		// chosen mode only for text-class input types.
		if ((inputType & 0xF) == InputType.TYPE_CLASS_TEXT) {
			if (multiLine != 0 && (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
				inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				getCtrlView().setInputType(inputType);
			} else if (multiLine == 0 && (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
				inputType &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				getCtrlView().setInputType(inputType);
			}
		}					
	}

	/**
	 * Reports whether the layout value contains "auto".
	 */
	private boolean hasAutoLayout() {
		// This is a substring test, so any layout value that contains "auto" anywhere counts.
		return this.layoutValue.contains("auto");		
	}

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			// The LABEL entry is created with its version strings and the superclass; each
			// registerProperty call adds one attribute. fontShadow and fontColor name textShadow
			// and textColor as their replacements.
			objApiInfo = ObjectApiInfo.createObjectApiInfo("LABEL", "1.1.4", "1.0.0", "", MOMLUILabel.class.getSuperclass());
			
			objApiInfo.registerProperty("textFormat", null, "1.1.2", "1.1.0", "1.1.0");
			objApiInfo.registerProperty("fontShadow", "textShadow", "1.1.0", "1.1.0", "1.1.4");
			objApiInfo.registerProperty("textShadow", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("fontSize", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("fontColor", "textColor", "1.0.0", "1.0.0", "1.1.4");
			objApiInfo.registerProperty("textColor", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("pressedTextColor", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("fontFace", null, "1.1.2", "1.1.2", "");
			objApiInfo.registerProperty("textAlign", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("fontStyle", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("text", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("multiLine", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("minFontSize", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("ellipsis", null, "1.1.0", "1.1.0", "");
		}

		return objApiInfo;
	}

	/**
	 * Candidates from fontFace are tried in order. Names ending in .ttf or .otf, in any case, are
	 * resolved against the element's relative path through the resource file manager; other names
	 * go to the font manager unchanged. The first typeface that differs from the current one is
	 * applied, and the loop stops there. An empty value does nothing.
	 */
	public static void applyFontFace(BaseControl view, TextView textView, String fontFace) {
		if (MOMLMisc.isNotEmpty(fontFace) == false) {
			return;
		}

		Typeface oldFont = textView.getTypeface();		
		// 현재 typeface가 있는 경우에만 그 style을 유지한다.
		int style = Typeface.NORMAL;
		if (oldFont != null) {
			style = oldFont.getStyle();
		}

		String fontValues[] = MOMLMisc.splitValues(fontFace);
		for (String fontValue : fontValues) {
			String fontLocalPath = fontValue;

			// Lowercasing with Locale.US keeps the extension test independent of the device
			// locale.
			String tmp = fontValue.toLowerCase(Locale.US);
			if (tmp.endsWith(".ttf") || tmp.endsWith(".otf")) {
				String fontPath = MOMLMisc.concatPath(view.uiElement.getRelativePath(), fontValue);	
				fontLocalPath = view.getMomlContext().getResFileManager().calculateResPath(fontPath);
			}		

			Typeface newFont = view.getMomlContext().getFontManager().getTypeface(fontLocalPath, style);;
			
			if (newFont != null) {
				// A candidate that returns the current typeface does not end the loop, so the next
				// candidate is still tried.
				if (newFont != oldFont) {
					textView.setTypeface(newFont);
					break;
				}
			}
		}
	}

	// SDK 15, 16의 TextView에서 비밀번호 형식이 아닐 때 텍스트 끝에 zero-width 문자를 붙여야 하는지 확인한다.
	public final boolean needsZeroWidthSuffix() {
		// True only on SDK 15 and 16, only when bit 0x80 (the password variation) is clear and
		// only when the view is not an EditText.
		return (Build.VERSION.SDK_INT == 15 || Build.VERSION.SDK_INT == 16)
				&& (getCtrlView().getInputType() & 0x80) == 0 && !(getCtrlView() instanceof EditText);
	}
	
	/**
	 * Unless a "center" token is present, "left" is appended when no horizontal token exists and
	 * "top" when no vertical token exists. For example, "vCenter" becomes "vCenter|left", "right"
	 * becomes "right|top" and "center" is returned unchanged.
	 */
	@Override
	protected String addTextAlignDefault(String textAlign) {		 
		if (MOMLMisc.containsToken(textAlign, "center") == false) {
			if (MOMLMisc.containsToken(textAlign, "hCenter") == false && 
				MOMLMisc.containsToken(textAlign, "left") == false && 
				MOMLMisc.containsToken(textAlign, "right") == false) {
				
				textAlign += "|" + "left";
			}

			if (MOMLMisc.containsToken(textAlign, "vCenter") == false && 
				MOMLMisc.containsToken(textAlign, "top") == false && 
				MOMLMisc.containsToken(textAlign, "bottom") == false) {
				
				textAlign += "|" + "top";
			}
		}

		return textAlign;
	}

	@Override
	public TextView getCtrlView() {
		// Created only once. The view fills the control, and font padding is turned off so the
		// text box follows the font metrics rather than extra padding.
		if (ctrlView == null) {			
			ctrlView = new LabelTextView(this, getWindowContext());
			ctrlView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			getCtrlView().setIncludeFontPadding(false);

			// Attaches the view as this control's child.
			addView(ctrlView);
		}

		return (TextView)ctrlView;
	}	
	
	@Override
	protected String getDefaultAttrValue(String attrName) {
		if (defaultAttrValues == null) {
			defaultAttrValues = new HashMap();			
			defaultAttrValues.put("fontSize", "14");
			defaultAttrValues.put("textFormat", "none");
			defaultAttrValues.put("textColor", "#000000");
			defaultAttrValues.put("pressedTextColor", "auto");
			defaultAttrValues.put("textShadow", "");
			defaultAttrValues.put("fontStyle", "");
			defaultAttrValues.put("fontFace", "");
			defaultAttrValues.put("text", "");
			defaultAttrValues.put("textAlign", "left|top");	
			defaultAttrValues.put("multiLine", "auto");			
			defaultAttrValues.put("minFontSize", "14px");
			defaultAttrValues.put("ellipsis", "end");
		}

		// For example, "ellipsis" gives "end", while a name missing from the map is answered by
		// the superclass.
		String defValue = (String)defaultAttrValues.get(attrName);
		if (defValue == null) {
			defValue = super.getDefaultAttrValue(attrName);
		}
		return defValue;
	}


	public FontFitViewProcessor getFontFit() {
		return this.fontFit;
	}

	@Override
	public View getImgView() {
		return this.getCtrlView();
	}

	@Override
	protected void onInitialUpdate() {
		super.onInitialUpdate();

		// Runs after the base initial update has finished, because the auto mode reads the layout
		// height and the text.
		applyMultiLine();
	}

	/**
	 * Does anything only when a font-fit processor is set. It resets the maximum to the resolved
	 * fontSize when that is positive and resets the minimum from minFontSize. If the processor
	 * reports that no resize is needed, the declared size is restored. For example, a view fitted
	 * down to 24px with fontSize resolving to 28 goes back to 28.
	 */
	@Override
	public void onRatioChanged() {
		super.onRatioChanged();

		if (getFontFit() != null) {
			float oldFontSize = LayoutValueResolver.resolveSize(this.getAttrValue("fontSize"), this);
			if (oldFontSize > 0) {
				getFontFit().setMaxTextSize(oldFontSize);
			}

			float minFontSize = LayoutValueResolver.resolveSize(getAttrValue("minFontSize"), this);
			getFontFit().setMinTextSize(minFontSize);

			if (getFontFit().checkResizeTextIsNeeded(this.getAutoSizeMode()) == false) {
				// The 1px tolerance stops sub-pixel differences from resetting the size.
				if (Math.abs(getCtrlView().getTextSize() - oldFontSize) >= 1f) {
					getCtrlView().setTextSize(TypedValue.COMPLEX_UNIT_PX, oldFontSize);
				}
			}
		}
	}

	/**
	 * Values other than the five listed leave the ellipsize setting unchanged, and null is ignored
	 * entirely.
	 */
	public void setEllipsis(String strEllipsis) {
		if (strEllipsis != null) {
			int oldLineCount = getCtrlView().getLineCount();		
			if (strEllipsis.equals("end")) {
				getCtrlView().setEllipsize(TextUtils.TruncateAt.END);
			} else if (strEllipsis.equals("marquee")) {
				getCtrlView().setEllipsize(TextUtils.TruncateAt.MARQUEE);
			} else if (strEllipsis.equals("middle")) {
				getCtrlView().setEllipsize(TextUtils.TruncateAt.MIDDLE);
			} else if (strEllipsis.equals("start")) {
				getCtrlView().setEllipsize(TextUtils.TruncateAt.START);
			} else if (strEllipsis.equals("none")) {
				getCtrlView().setEllipsize(null);
			}

			invalidateIfLineCountChanged(oldLineCount);
		}
	}

	public void setFontFace(String strFontFace) {
		// Null is ignored; applying the family is handed to the TextStyler.
		if (strFontFace != null) {
			textStyler.setFontFamily(strFontFace);
		}
	}

	public void setFontFit(FontFitViewProcessor fontFit) {
		this.fontFit = fontFit;
	}

	/**
	 * A resolved value of -1 is treated as invalid, so neither the attribute nor the view changes,
	 * but the line-count check still runs. Valid sizes are applied in px, because the resolver's
	 * result is used directly.
	 */
	public void setFontSize(String fontSize) {
		float sizeFloat = (float)LayoutValueResolver.resolveSize(fontSize, this);
		int oldLineCount = getCtrlView().getLineCount();

		if (sizeFloat != -1) {
			setAttrValue("fontSize", fontSize);
			getCtrlView().setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFloat);

			if (this.getFontFit() != null) {
				this.getFontFit().setMaxTextSize(sizeFloat);
			}
		}
				
		invalidateIfLineCountChanged(oldLineCount);
	}

	/**
	 * Tokens are split on "|". "bold" and "italic" are OR'd into the style, "underline" only sets
	 * the flag and unknown tokens are ignored. For example, "bold|italic|underline" gives
	 * BOLD_ITALIC with underlined true.
	 */
	public void setFontStyle(String strFontStyle) {
		if (strFontStyle != null) {			
			setAttrValue("fontStyle", strFontStyle);
			underlined = false;

			String[] strFontStyles = strFontStyle.split("\\|");
			int fontStyle = Typeface.NORMAL;

			for (int i = 0;i < strFontStyles.length;i++) {
				if (strFontStyles[i].equals("bold")) {
					fontStyle = fontStyle | Typeface.BOLD;
				} else if (strFontStyles[i].equals("italic")) {
					fontStyle = fontStyle | Typeface.ITALIC;
				} else if (strFontStyles[i].equals("underline")) {
					underlined = true;
				}
			}

			// A null typeface makes TextView use the default typeface in this style, which drops
			// any custom font face.
			getCtrlView().setTypeface(null, fontStyle);
		}
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();

		copyDeprecatedAttr("fontColor", "textColor");
		copyDeprecatedAttr("fontShadow", "textShadow");			

		if (isUpdateNeedAttr("defaultImg") == true) {
			String defaultImg = getAttrValue("defaultImg");
			if (MOMLMisc.isNotEmpty(defaultImg) == true && isInitialUpdated == false) {
				// Color 0 makes the background fully transparent when defaultImg is given before
				// the initial update.
				this.getImgView().setBackgroundColor(0x00000);
			}
		}

		if (isUpdateNeedAttr("fontSize") == true) {
			setFontSize(parseLayoutAttrScript("fontSize"));
		}

		if (isUpdateNeedAttr("textFormat") == true) {
			setTextFormat(parseLayoutAttrScript("textFormat"));
		}

		if (isUpdateNeedAttr("textColor") == true) {
			setTextColor(parseLayoutAttrScript("textColor"));
		}
		
		if (isUpdateNeedAttr("pressedTextColor") == true) {
			setPressedTextColor(parseLayoutAttrScript("pressedTextColor"));
		}

		if (isUpdateNeedAttr("textShadow") == true) {
			setTextShadow(parseLayoutAttrScript("textShadow"));
		}

		// Font style is applied before font face so that setFontFace can keep the style of the
		// current typeface.
		if (isUpdateNeedAttr("fontStyle") == true) {
			setFontStyle(parseLayoutAttrScript("fontStyle"));
		}	

		if (isUpdateNeedAttr("fontFace") == true) {			
			setFontFace(parseLayoutAttrScript("fontFace"));
		}
		
		if (isUpdateNeedAttr("minFontSize") == true) {
			setMinFontSize(parseLayoutAttrScript("minFontSize"));
		}		

		if (isUpdateNeedAttr("textAlign") == true) {
			setTextAlign(parseLayoutAttrScript("textAlign"));
		}		
		
		if (isUpdateNeedAttr("multiLine") == true) {
			setMultiLine(parseLayoutAttrScript("multiLine"));
		}		
		
		if (isUpdateNeedAttr("ellipsis") == true) {
			setEllipsis(parseLayoutAttrScript("ellipsis"));
		}		

		if (isUpdateNeedAttr("text") == true) {			
			setText(parseLayoutAttrScript("text"));
		}
		
		// The touch listener is attached to the text view only when the 4 bit of the function call
		// type is clear.
		if ((getFunctionCallType() & 4) == 0) {
			setTouchListener(getCtrlView());
		}		
	}

	/**
	 * The attribute is always stored. For the font-fit minimum, the resolved size is truncated to
	 * an int, so 14.7 becomes 14.
	 */
	public void setMinFontSize(String minFontSize) {
		int oldLineCount = getCtrlView().getLineCount();
		
		setAttrValue("minFontSize", minFontSize);

		getCtrlView();
		if ((this.getFontFit() != null)) {
			int fontSize = (int)LayoutValueResolver.resolveSize(minFontSize, this);
			this.getFontFit().setMinTextSize(fontSize);
		}
				
		invalidateIfLineCountChanged(oldLineCount);
	}

	public void setMultiLine(String multiLine) {
		int oldLineCount = getCtrlView().getLineCount();

		// The normalized value is stored, and applyMultiLine reads it back straight away.
		setAttrValue("multiLine", MOMLMisc.normalizeValue(multiLine));	
		applyMultiLine();

		invalidateIfLineCountChanged(oldLineCount);
	}

	public void setPressedTextColor(String strPressedColor) {
		textStyler.setPressedTextColor(strPressedColor);
	}


	/**
	 * Reports a deprecation error through the context and still applies the value; parseBoolean
	 * yields false for anything but "true", ignoring case.
	 */
	@Deprecated
	public void setSingleLine(String strIsSingleLine) {
		if (strIsSingleLine != null) {
			int oldLineCount = getCtrlView().getLineCount();			
			
			getMomlContext().setError("deprecated", null,
				"\"" + this.uiElement.getName() + ".singleLine\" is deprecated, use \"multiLine\".");
			
			try {
				getCtrlView().setSingleLine(Boolean.parseBoolean(strIsSingleLine));											
			} catch(Exception e) {
			}
			
			invalidateIfLineCountChanged(oldLineCount);
		}
	}

	/**
	 * MOML Script를 통하여 텍스트를 설정할 수 있도록 한다.
	 */
	public void setText(String text) {	
		if (text != null) {
			// The attribute keeps the text without the zero-width suffix added below, and empty
			// text never gets the suffix.
			setAttrValue("text", text);
			int oldLineCount = getCtrlView().getLineCount();			
			
			if (text.length() > 0 && needsZeroWidthSuffix() == true) {
				text += "\uFEFF";
			}
			
			// The underline span covers the whole string, suffix included.
			if (underlined) {
				SpannableString spanString = new SpannableString(text);
				spanString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
				getCtrlView().setText(spanString);
			} else {
				getCtrlView().setText(text);
			}
			
			// 초기 업데이트 이후에 텍스트가 바뀌면 레이아웃 속성을 다시 적용한다.
			if (this.isInitialUpdated == true) {
				applyMultiLine();
				invalidateIfLineCountChanged(oldLineCount);
			}
		}
	}	

	public void setTextAlign(String strTextAlign) {
		// The attribute is stored only when setViewAlign reports success.
		if (setViewAlign(strTextAlign, getCtrlView())) {
			setAttrValue("textAlign", strTextAlign);
		}		
	}

	public void setTextColor(String strColor) {
		textStyler.setTextColor(strColor);
	}

	/**
	 * Tokens are tested in the listed order, and the first match sets the input type; a value that
	 * matches no token leaves the input type as it is. The password variants also install a
	 * PasswordTransformationMethod, so the text is shown masked. "none" removes any key listener.
	 */
	public void setTextFormat(String strFormat) {
		setAttrValue("textFormat", strFormat);

		if (MOMLMisc.containsToken(strFormat, "number") == true) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (MOMLMisc.containsToken(strFormat, "password") == true ||
				   MOMLMisc.containsToken(strFormat, "textPassword") == true) {			
			getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			getCtrlView().setTransformationMethod(new PasswordTransformationMethod());
		} else if (MOMLMisc.containsToken(strFormat, "numberPassword") == true) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			getCtrlView().setTransformationMethod(new PasswordTransformationMethod());
		} else if (MOMLMisc.containsToken(strFormat, "phone") == true) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (MOMLMisc.containsToken(strFormat, "email") == true) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (MOMLMisc.containsToken(strFormat, "url") == true) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		} else if (MOMLMisc.containsToken(strFormat, "phone") == true) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (MOMLMisc.containsToken(strFormat, "phone") == true) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (MOMLMisc.containsToken(strFormat, "text") == true) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT);
		} else if (MOMLMisc.containsToken(strFormat, "textCapCharacters") == true) {
			getCtrlView().setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		} else if (MOMLMisc.containsToken(strFormat, "textCapWords") == true) {
			getCtrlView().setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		} else if (MOMLMisc.containsToken(strFormat, "none") == true) {
			if (getCtrlView().getKeyListener() != null) {
				getCtrlView().setKeyListener(null);
			}
		}
	}


	/**
	 * Label의 글자에 그림자를 설정한다.
	 */
	public void setTextShadow(String strTextShadow) {
		if (strTextShadow != null) {
			setAttrValue("textShadow", strTextShadow);
			int oldLineCount = getCtrlView().getLineCount();	
			
			if (MOMLMisc.isNotEmpty(strTextShadow) == true) {
				int color = MOMLColor.parseColor(strTextShadow);
				float delta = getCtrlView().getTextSize() / 20.0f;
				delta = Math.max(delta, 1.0f);								
				getCtrlView().setShadowLayer(delta, delta, delta, color);
			} else {
				getCtrlView().setShadowLayer(0.0f, 0f, 0f, 0x000000);
			}

			invalidateIfLineCountChanged(oldLineCount);
		}
	}

	/**
	 * Sets the inherited defaultDw as the text view's background, between the base class's pre-
	 * and post-update hooks.
	 */
	@Override
	public void updateImage(String attrName, Drawable newDw, String localPath) {
		super.preUpdateImage(attrName, newDw);		
		this.getImgView().setBackgroundDrawable(defaultDw);
		super.postUpdateImage(attrName, localPath);
	}

}
