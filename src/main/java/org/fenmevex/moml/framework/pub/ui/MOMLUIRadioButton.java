/*
 * Wraps an Android RadioButton, created lazily by getCtrlView and added as this control's child,
 * and keeps a second TextView, measureView, with the same text and text size so sizes can be
 * measured without the radio mark. setMOMLAttribute applies the attributes in a fixed order, and
 * applyStateDrawables turns the four state drawables held by BaseControl into a StateListDrawable
 * on every layout change and image update. With style "button" that list becomes the background;
 * otherwise each image is drawn into a bitmap of computeImageSize and used as the radio mark.
 * Group membership is registered with the context's RadioManager by setGroupId and dropped in
 * remove.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.fenmevex.moml.core.framework.StateListDrawableFactory;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.RadioManager;
import org.fenmevex.moml.core.framework.LayoutValueResolver;
import org.fenmevex.moml.core.framework.RadioClickListener;
import org.fenmevex.moml.core.framework.TextStyler;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIRadioButton extends BaseControl {
	public static ObjectApiInfo objApiInfo;
	/**
	 * imageSize holds the raw imgSize value: "auto", "fill" or "w,h"; null is read as "auto".
	 * groupId stays null until setGroupId gets a non-null id.
	 */
	private String groupId, imageSize;
	
	/**
	 * Only setSelected reads this; while it is null, selecting sends no notification. mIndex is
	 * the index passed with that notification.
	 */
	public RadioManager mRadioEventUIListener;	// 라디오 매니저 객체 참조변수
	public int mIndex = 0;
	
	/**
	 * Built when the field is initialised, so it exists before getCtrlView first attaches it to
	 * the RadioButton.
	 */
	private OnClickListener clickListener = new RadioClickListener(this);
	private TextView measureView;
	private TextStyler textHelper;

	/** 생성자
	 * @param ctx 부모 MOML 컨텍스트
	 * @param parentView 부모 MOML UI요소
	 * @param uiElement MOML 요소 
	 *  */
	public MOMLUIRadioButton(MOMLContext ctx, MOMLUIFrameLayout parentView, DocumentNode uiElement) {
		super(ctx, parentView, uiElement);

		// measureView is not added as a child here; it only mirrors the text and font size so that
		// "fill" image sizing and getMOMLAutoSize can measure the text alone.
		measureView = new TextView(getWindowContext());
		measureView.setLayoutParams(new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT
				));
		measureView.setFocusable(false);

		textHelper = new TextStyler(this);
	}

	/**
	 * Fills in missing alignment unless "center" is present: "|left" is appended when no
	 * horizontal option is given, and "|vCenter" when no vertical one is given, so "top" becomes
	 * "top|left" and "right" becomes "right|vCenter".
	 */
	protected final String addTextAlignDefault(String textAlign) {
		if (!MOMLMisc.containsOption(textAlign, "center")) {
			if (!MOMLMisc.containsOption(textAlign, "hCenter") && !MOMLMisc.containsOption(textAlign, "left") && !MOMLMisc.containsOption(textAlign, "right")) {
				textAlign = textAlign + "|left";
			}
			if (!MOMLMisc.containsOption(textAlign, "vCenter") && !MOMLMisc.containsOption(textAlign, "top") && !MOMLMisc.containsOption(textAlign, "bottom")) {
				textAlign = textAlign + "|vCenter";
			}
		}
		return textAlign;
	}
	
	/** 라디오버튼 드로어블을 비트맵이미지로 변환하기 
	 * @param drawable 변환할 드로어블 
	 * @return 변환된 비트맵 드로어블 */
	private Drawable toBitmapDrawable(Drawable drawable) {
		Drawable bitmapDw = null;
		// Drawing every state image into a bitmap of the same computed size makes all states show
		// at one size. Bitmap.createBitmap rejects a zero width or height, so computeImageSize
		// must give positive values here. A null drawable is returned unchanged.
		if (drawable != null) {
			int[] size = computeImageSize();
			Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, size[0], size[1]);
			drawable.draw(canvas);
			// Setting the target density to the bitmap's own density stops BitmapDrawable from
			// rescaling the image a second time.
			bitmapDw = new BitmapDrawable(bitmap);
			((BitmapDrawable)bitmapDw).setTargetDensity(bitmap.getDensity());
		} else {
			bitmapDw = drawable;
		}
		return bitmapDw;
	}

	private void applyAutoPadding() {
		boolean needAutoPadding = false;
		
		// Auto padding is considered only when layout value 2 or 3 is "auto".
		if (getLayoutValueStr(2).equals("auto")) needAutoPadding = true;
		else if (getLayoutValueStr(3).equals("auto")) needAutoPadding = true;
		
		if (needAutoPadding) {
			// 1. style이 버튼이면 안됨
			if (MOMLMisc.isSameNameIgnoringCase(getAttrValue("style"), "button")) return;
			// 2. defaultImg가 있어야 함
			if (!MOMLMisc.isNotEmpty(getAttrValue("defaultImg"))) return;
			// 3. padding이 auto이면 됨
			if (!getAttrValue("padding").equals("auto")) return;
			
			int[] size = computeImageSize();
			// Moves the text right by the image width plus a quarter of the text size, for example
			// 40 + 10 = 50 px for a 40 px font with imgSize "auto".
			getCtrlView().setPadding(size[0] + (int)(getCtrlView().getTextSize() * 0.25), 0, 0, 0);
		}
	}

	private void applyTextColor(String strTextColor) {
		textHelper.setTextColor(strTextColor);
	}

	private void applyPressedTextColor(String strPressedTextColor) {
		textHelper.setPressedTextColor(strPressedTextColor);
	}

	/** 라디오버튼의 이미지 사이즈를 계산하기 
	 * - imgSize속성값을 이용한다. 값이 auto인 경우는 현재 폰트 사이즈로 설정한다.*/
	private int[] computeImageSize() {
		int[] size = new int[] {0, 0};
		
		// A null value is written back as "auto", so later calls take the same branch.
		if (imageSize == null) imageSize = "auto";
		
		if ("auto".equals(imageSize)) {
			size = computeTextSquareSize();
		} else if ("fill".equals(imageSize)) {
			if (getLayoutValueStr(2).equals("auto") || getLayoutValueStr(3).equals("auto")) {
				// A MeasureSpec of 0 means UNSPECIFIED, so the view reports the natural height of
				// its text.
				measureView.measure(0, 0);
				size[1] = size[0] = measureView.getMeasuredHeight();
			} else {
				size[1] = size[0] = this.getLayoutParams().height;
			}
		} else {
			// For "w,h" each value is scaled by the parent ratio: "20,30" with ratios 1.5 and 2
			// gives 30 x 60. Integer.parseInt rejects values such as "20.5" or " 30" with a
			// NumberFormatException, and a single value falls back to the text square.
			String[] sArr = imageSize.split(",");
			if (sArr.length > 1) {
				size[0] = (int) (Integer.parseInt(sArr[0]) * getParentWidthRatio());
				size[1] = (int) (Integer.parseInt(sArr[1]) * getParentHeightRatio());
			} else {
				size = computeTextSquareSize();
			}
		}
		
		return size;
	}

	private void applyFontFace(String strFontFace) {
		textHelper.setFontFamily(strFontFace);
	}

	private int[] computeTextSquareSize() {
		int[] size = new int[] {0, 0};
		// The pixel text size is cut to an int, so 14.7 px gives a 14 x 14 square.
		size[1] = size[0] = (int) this.getCtrlView().getTextSize();
		return size;
	}

	/** 라디오버튼과 이미지를 설정한다. */
	private void applyStateDrawables() {
		// In button style a missing normal image is replaced by a transparent one, so the factory
		// always gets a non-null normal state.
		if (MOMLMisc.isSameNameIgnoringCase(getAttrValue("style"), "button")) {
			StateListDrawableFactory factory = new StateListDrawableFactory();
			Drawable imageNormal = this.defaultDw;
			if (imageNormal == null) imageNormal = new ColorDrawable(Color.TRANSPARENT);
			StateListDrawable stateDw = factory.createStateList(imageNormal, pressedDw, checkedDw, pressedCheckedDw);
			getCtrlView().setBackgroundDrawable(stateDw);
		} else {
			// The fields are overwritten with their bitmap copies, so a later call redraws these
			// bitmaps at the new size rather than the first images.
			this.defaultDw = toBitmapDrawable(this.defaultDw);
			pressedDw = toBitmapDrawable(pressedDw);
			checkedDw = toBitmapDrawable(checkedDw);
			pressedCheckedDw = toBitmapDrawable(pressedCheckedDw);

			StateListDrawableFactory factory = new StateListDrawableFactory();
			// Until the default image has loaded, only a transparent placeholder is set, and only
			// if a defaultImg path exists.
			if (this.defaultDw == null) updateDefaultNullImg();
			else {
				StateListDrawable stateDw = factory.createStateList(this.defaultDw, pressedDw, checkedDw, pressedCheckedDw);
				getCtrlView().setButtonDrawable(stateDw);
			}
		}
	}

	private void createContainerChild(String fontSize) {
		if (fontSize != null) {
			// A result of -1 means the size could not be resolved, and the current size is kept.
			// Setting both views keeps measureView's results in step with the control.
			float fs = LayoutValueResolver.resolveSize(fontSize, this);
			if (fs != -1) {
				getCtrlView().setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
				measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
			}
		}
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		// Built on the first call and reused on every later call.
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(
					"RADIO",
					"1.1.4",
					"1.0.0",
					"",
					MOMLUIRadioButton.class.getSuperclass()
			);

			objApiInfo.registerProperty("fontShadow", "textShadow", "1.1.0", "1.1.0", "1.1.4");
			objApiInfo.registerProperty("textShadow", null, "1.1.4", "1.1.4", "");

			objApiInfo.registerProperty("fontSize", null,
					"1.0.0", "1.0.0", "");

			objApiInfo.registerProperty("fontColor", "textColor", "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("textColor", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("pressedTextColor", null, "1.1.4", "1.1.4", "");

			objApiInfo.registerProperty("fontFace", null,
					"1.1.2", "1.1.2", "");

			objApiInfo.registerProperty("textAlign", null,
					"1.0.0", "1.0.0", "");

			objApiInfo.registerProperty("fontStyle", null,
					"1.0.0", "1.0.0", "");

			objApiInfo.registerProperty("selected", null,
					"1.1.1", "1.0.0", "");

			objApiInfo.registerProperty("groupId", null,
					"1.0.0", "1.0.0", "");

			objApiInfo.registerProperty("imgSize", null,
					"1.1.2", "1.1.2", "");
		}
		return objApiInfo;
	}

	@Override
	protected final String getDefaultAttrValue(String attrName) {
		// The "left|vCenter" default already holds both parts that addTextAlignDefault would add,
		// and the "auto" padding default turns on auto padding unless padding is set.
		if (attrName.equals("fontSize")) return "14";
		else if (attrName.equals("textColor")) return "#000000";
		else if (attrName.equals("pressedTextColor")) return "auto";
		else if (attrName.equals("text")) return "";
		else if (attrName.equals("style")) return "default";
		else if (attrName.equals("padding")) return "auto";
		else if (attrName.equals("imgSize")) return "auto";
		else if (attrName.equals("textAlign")) return "left|vCenter";
		
		return super.getDefaultAttrValue(attrName);
	}

	/** 클릭이벤트 처리를 위한 안드로이드용 라디오객체를 구한다.*/
	public RadioButton getCtrlView() {
		// Every getter call goes through this method, so the RadioButton is created and added on
		// first use, whichever method asks first.
		if (ctrlView == null) {
			ctrlView = new RadioButton(getWindowContext());
			ctrlView.setLayoutParams(
					new FrameLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.FILL_PARENT
					));
			ctrlView.setFocusable(true);
			ctrlView.setOnClickListener(clickListener);
			addView(ctrlView);
		}
		return ((RadioButton)ctrlView);
	}

	public View getImgView() {
		return getCtrlView();
	}

	public float getMOMLAutoSize(int mode) {
		if (mode == 3) {
			// With mode 3 and an image-based radio, the size comes from measureView, so the
			// Android radio mark is left out. Every other case uses the base measurement.
			if (MOMLMisc.isSameNameIgnoringCase(getAttrValue("style"), "button")) {
				// nothing to do
			} else {
				// defaultImg가 있는 경우 측정용 텍스트뷰로 크기를 구함
				if (MOMLMisc.isNotEmpty(getAttrValue("defaultImg"))) {
					return getMOMLAutoSize(measureView, mode);
				}
			}
		}
		return super.getMOMLAutoSize(mode);
	}

	/** 라디오버튼 상태값을 구한다.
	 * @return 체크된경우 true를 체크 상태가 아니면 false를 반환한다.
	 */
	public String getSelected() {
		return getCtrlView().isChecked() ? "true" : "false";
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Image size can depend on layout height ("fill"), so the drawables are rebuilt only when
		// the bounds change.
		if (changed) {
			applyStateDrawables();
		}
	}


	public void remove() {
		// The button leaves its RadioManager group before the base tears the control down.
		getMomlContext().getRadioManager().removeRadioButton(groupId, this);
		super.remove();
	}

	/** 라디오버튼의 체크 상태를 설정한다.
	 * @param bChecked true는 선택된 상태로 설정하고 아니면 선택되지 않은 상태로 설정한다.
	 */
	public void setChecked(boolean bChecked) {
		getCtrlView().setChecked(bChecked);
	}

	/** 라디오버튼의 그룹아이디를 설정한다.
	 * @param strGroupId 라디오버튼의 그룹아이디
	 */
	public void setGroupId(String strGroupId) {
		// A null id is ignored and any earlier group is kept.
		if (strGroupId != null) {
			groupId = strGroupId;
			getMomlContext().getRadioManager().addRadioButton(strGroupId, this);
			setAttrValue("groupId", strGroupId);
		}
	}

	public void setImgSize(String imgSize) {
		if (imgSize != null) {
			imageSize = imgSize;
			setAttrValue("imgSize", imgSize);
		}
	}

	/**
	 * Order matters: imgSize comes first because image sizing reads it, and setText runs before
	 * the fontSize step so that the resolved fontSize replaces the ratio-scaled size. groupId is
	 * set before selected because setSelected needs it, and auto padding comes last because it
	 * reads the final text size.
	 */
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		// fontColor is copied into textColor before textColor is read a few lines below.
		copyDeprecatedAttr("fontColor", "textColor");
		
		setImgSize(parseLayoutAttrScript("imgSize"));
		setText(parseLayoutAttrScript("text"));
		setStyle(parseLayoutAttrScript("style"));
		setTextAlign(parseLayoutAttrScript("textAlign"));
		createContainerChild(this.parseLayoutAttrScript("fontSize"));

		applyFontFace(parseLayoutAttrScript("fontFace"));
		applyTextColor(parseLayoutAttrScript("textColor"));
		applyPressedTextColor(parseLayoutAttrScript("pressedTextColor"));
		
		setGroupId(parseLayoutAttrScript("groupId"));
		setSelected(MOMLMisc.parseBoolean(parseLayoutAttrScript("selected"), false));
		
		applyAutoPadding();
	}

	/** 선택된 경우 RadioManager 를 통해 자기 자신의 선택을 알림
	 * @param bSelected 체크시 true를 그렇지 않은 경우 false를 설정한다.
	 */
	@Override
	public void setSelected(boolean bSelected) {
		// Only a true value does anything, and it never changes the checked state directly;
		// setChecked does that.
		if (bSelected && groupId != null && mRadioEventUIListener != null) {
			mRadioEventUIListener.notifySelected(groupId, mIndex);
		}
	}

	/** 라디오버튼 스타일을 설정한다.*/
	public void setStyle(String strStyle) {
		setAttrValue("style", strStyle);
		
		// Button style hides the radio mark; a placeholder is set while defaultImg is still
		// waiting for its first update; with no defaultImg the stock radio mark is used.
		if (strStyle.equals("button")) {
			getCtrlView().setButtonDrawable(android.R.color.transparent);
			if (getAttrValue("padding").equals("auto")) {
				getCtrlView().setPadding(0, 0, 0, 0);
			}
		} else if (isUpdateNeedAttr("defaultImg") && getAttrValue("defaultImg") != null && !isInitialUpdated) {
			updateDefaultNullImg();
		} else if (!MOMLMisc.isNotEmpty(getAttrValue("defaultImg"))) {
			getCtrlView().setButtonDrawable(android.R.drawable.btn_radio);
		}
	}

	/** 라디오버튼 텍스트를 설정한다.
	 * @param strText 설정하고자 하는 텍스트
	 */
	public void setText(String strText) {
		if (strText != null) {
			getCtrlView().setText(strText);
			// Text is first set to opaque black; the textColor step in setMOMLAttribute sets the
			// configured colour afterwards.
			getCtrlView().setTextColor(0xFF000000);

			// Scaling by the smaller ratio keeps text inside both dimensions: ratios 1.5 and 2
			// turn 14 px into 21 px. Each call scales the current size again, so a second call
			// gives 31.5 px.
			float ratioXY = Math.min(getParentWidthRatio(), getParentHeightRatio());
			getCtrlView().setTextSize(TypedValue.COMPLEX_UNIT_PX, ratioXY * getCtrlView().getTextSize());

			measureView.setText(strText);
			// This reads the already scaled control size, so the measuring view matches the
			// control.
			measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCtrlView().getTextSize());
			
			setAttrValue("text", strText);
		}
	}

	/** 라디오버튼 텍스트의 정렬을 설정한다.
	 * @param strTextAlign 범위 hCenter, left, right, vCenter, top, bottom
	 */
	public void setTextAlign(String strTextAlign) {
		// The attribute is stored only when setViewAlign accepts the value.
		if (setViewAlign(strTextAlign, getCtrlView())) {
			setAttrValue("textAlign", strTextAlign);
		}
	}

	/** 디폴트 이미지 설정*/
	public void updateDefaultNullImg() {
		// A transparent bitmap of the image size reserves the mark's space and hides the stock
		// radio until the real default image arrives.
		if (this.defaultDw == null) {
			if (MOMLMisc.isNotEmpty(this.getDefaultImg())) {
				Drawable transDw = getWindowContext().getResources().getDrawable(android.R.color.transparent);
		    	transDw = toBitmapDrawable(transDw);
		    	getCtrlView().setButtonDrawable(transDw);
			}
		}
	}

	/** 이미지 업데이트 하기
	 * @param imgKey 이미지 키값
	 * @param imgDrawable 업데이트할 이미지 드로어블 객체
	 * @param path 이미지 파일 경로
	 */
	public void updateImage(String imgKey, Drawable imgDrawable, String path) {
		/* 이미지 저장용 프로퍼티 초기화 */
		preUpdateImage(imgKey, imgDrawable);
		// The state list is rebuilt after preUpdateImage has stored the new drawable and before
		// postUpdateImage runs.
		applyStateDrawables();

		postUpdateImage(imgKey, path);
	}

}
