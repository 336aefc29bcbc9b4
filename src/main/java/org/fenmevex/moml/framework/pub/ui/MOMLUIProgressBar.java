package org.fenmevex.moml.framework.pub.ui;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ProgressBarDelegate;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Progress bar control whose native bar is held by a ProgressBarDelegate that is created lazily on
 * first use.
 */
public class MOMLUIProgressBar extends BaseControl {
	public static ObjectApiInfo objApiInfo;
	private ProgressBarDelegate progressBar;
	private String platform;
	
	/** 생성자
	 * @param ctx 부모 MOML 컨텍스트
	 * @param parentView 부모 MOML UI요소
	 * @param uiElement MOML 요소 
	 *  */
	public MOMLUIProgressBar(MOMLContext ctx, MOMLUIFrameLayout parentView, DocumentNode uiElement) {
		super(ctx, parentView, uiElement);
	}

	@Override
	protected final String getDefaultAttrValue(String attrName) {
		return null;
	}

	/** 프로그래스바의 Max값 구하기*/
	public int getMax() {
		return getProgressBar().getMax();
	}

	/** 프로그래스바의 현재값 구하기*/
	public int getProgress() {
		return getProgressBar().getProgress();
	}

	/** 프로그래스바 객체의 핸들 구하기*/
	public ProgressBarDelegate getProgressBar() {
		// The delegate is built with the platform known at that moment, so it must not be created
		// before the style has set the platform. A later style change does not rebuild it.
		if (progressBar == null)
			progressBar = new ProgressBarDelegate(this, platform);
		return progressBar;
	}

	private void applyStyle(String style) {
		// Any style that MOMLMisc.isSameNameIgnoringCase matches to "iOS" (in any case) picks the
		// iOS look. Every other style, including null, falls back to android.
		if (MOMLMisc.isSameNameIgnoringCase(style, "iOS")) {
			platform = "iOS";
		} else {
			platform = "android";
			String defaultBgColor = getAttrValue("defaultImg");
			if (defaultBgColor != null && MOMLColor.isColor(defaultBgColor))
				setBackgroundColor(MOMLColor.parseColor(defaultBgColor));
		}
		// Forces the delegate to be created right after the platform is fixed, so later calls
		// never build it with a null platform.
		getProgressBar();
	}

	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		
		// Must run before max and progress are read, because those calls create the delegate
		// through getProgressBar().
		applyStyle(getAttrValue("style"));
		
		String strMax = this.parseLayoutAttrScript("max");
		String strProgress = this.parseLayoutAttrScript("progress");
		// An empty or missing max defaults to 100. A non-numeric value throws
		// NumberFormatException.
		if (strMax == null || strMax.equals(""))
			getProgressBar().setMax(100);
		else
			getProgressBar().setMax(Integer.parseInt(strMax));
		
		// An empty or missing progress defaults to 0. Because max was set first, the progress is
		// applied against the new max.
		if (strProgress == null || strProgress.equals(""))
			getProgressBar().setProgress(0);
		else
			getProgressBar().setProgress(Integer.parseInt(strProgress));

		getProgressBar(); // to create first
		setProgressImg(parseLayoutAttrScript("progressImg"));
	}

	/** 프로그래스바의 Max값 설정
	 * @param max 설정할 Max값
	 */
	public void setMax(int max) {
		getProgressBar().setMax(max);
	}

	/** 프로그레스바의 현재값 설정하기
	 * @param progress 설정할 값 
	 */
	public void setProgress(int progress) {
		// The attribute is stored only when the delegate accepts the value, so a rejected progress
		// leaves the recorded "progress" unchanged.
		if (getProgressBar().setProgress(progress)) {
			setAttrValue("progress", String.valueOf(progress));
		}
	}

	/** 프로그레스바의 이미지 파일경로 설정하기
	 * @param progressImg 설정할 이미지 파일경로 
	 */
	public void setProgressImg(String progressImg) {
		setAttrValue("progressImg", progressImg);
		// The path is always stored, but only a colour string changes the bar's look here.
		if (MOMLColor.isColor(progressImg)) {
			getProgressBar().setProgressColor(MOMLColor.parseColor(progressImg));
		}
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(
					"PROGRESSBAR",
					"1.0.2",
					"1.0.2",
					"",
					MOMLUIProgressBar.class.getSuperclass()
				);

			objApiInfo.registerProperty("style", null,
					"1.0.2", "1.0.2", "");
			objApiInfo.registerProperty("progress", null,
					"1.0.2", "1.0.2", "");
			objApiInfo.registerProperty("max", null,
					"1.0.2", "1.0.2", "");
		}
		return objApiInfo;
	}
}
