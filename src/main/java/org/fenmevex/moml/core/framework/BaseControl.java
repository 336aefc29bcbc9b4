/*
 * Base Android view control for a markup-driven UI, with each control's look and behaviour coming
 * from attributes and script. getAttrValue resolves an attribute through layers: values set at run
 * time, script results cached per layout map, a theme-merged map, raw layout attributes, the
 * document's theme item, and finally a subclass default. setMOMLAttribute applies those
 * attributes, and the functionCallType flags limit which attributes are written or re-applied
 * during a layout pass. State images load through ImageManager and come back through updateImage,
 * with an optional loading overlay shown meanwhile. Visibility changes are pushed down the control
 * tree so that onShow and onHide fire only on real transitions, and events run script actions and
 * then notify registered listeners.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.EventObject;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLScriptManager;
import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Abstract control on top of MOMLUIFrameLayout. Subclasses supply the inner view (ctrlView) and
 * may override the hooks addTextAlignDefault, getDefaultAttrValue, getBaseGroupView, setTargetId
 * and usePopupEffect.
 */
public abstract class BaseControl extends MOMLUIFrameLayout implements CommandRunner {
	/**
	 * Bit flags combined in functionCallType. setAttrValue checks SCRIPT and LAYOUT,
	 * isUpdateNeedAttr and setDefaultImg check LAYOUT_REUSE, and loadAttrImage checks
	 * LAYOUT_REUSE_RELOADING to skip the loading effect.
	 */
	public static final int FUNCTION_CALLTYPE_SCRIPT = 0x01;
	public static final int FUNCTION_CALLTYPE_LAYOUT = 0x02;
	public static final int FUNCTION_CALLTYPE_LAYOUT_REUSE = 0x04;
	public static final int FUNCTION_CALLTYPE_LAYOUT_REUSE_RELOADING = 0x08;

	/**
	 * Shared by every control and filled on the first call to getObjectApiInfo.
	 */
	public static ObjectApiInfo objApiInfo;
	private static String logTag = "MOMLControl";
	/**
	 * Source of data source ids: each call to nextDataSourceId returns the current value and then
	 * increments it, for all controls together.
	 */
	private static int idcounter = 0;
	/**
	 * Holds controls that became visible for the first time while having a showEffect attribute;
	 * addPopupEffectTarget appends to it.
	 */
	public static ArrayList popupEffectTargets = new ArrayList();

	private View imgView;
	public Drawable checkedDw;
	public View ctrlView;
	public Drawable defaultDw;
	/**
	 * Bit set of FUNCTION_CALLTYPE_* values. The updateLayoutMOMLAttribute methods OR a flag in
	 * only while setMOMLAttribute runs, then restore the previous value.
	 */
	private int functionCallType;
	/**
	 * Raw attributes of the current layout, set by setLayoutAttrs and used by getAttrValue,
	 * isUpdateNeedAttr and copyDeprecatedAttr.
	 */
	private HashMap layoutAttrs;
	/**
	 * Built only when ThemeConfig.useThemeAttrs is on: theme item values overlaid by layout
	 * values. getAttrValue also stores each lookup result in it.
	 */
	private HashMap themeAttrs;
	/**
	 * Script results for the current layoutAttrs map. It points into layoutCaches and is assigned
	 * only in setLayoutAttrs, so setLayoutAttrs must run before any attribute read.
	 */
	private HashMap layoutCache;

	private String loadingImgPath;
	private String defaultImgPath;
	public Drawable pressedCheckedDw;
	public Drawable pressedDw;
	private String pressedImgPath;
	private String checkedImgPath;
	private String pressedCheckedImgPath;
	/**
	 * True from startLoading until stopLoading. postUpdateImage reads it to decide whether a newly
	 * arrived default image fades in.
	 */
	private boolean loading;

	public boolean scrollable = false;
	boolean hasClickListener = false;

	public String dataSourceId = null;

	/**
	 * Values set through setAttrValue. getAttrValue and parseLayoutAttrScript check this map
	 * before every other source.
	 */
	private HashMap userAttrs = new HashMap();
	private ImageTarget imageLoadListener = new ImageTarget(this);
	/**
	 * Loaded images are reported to imageLoadListener, which is built around this control.
	 */
	public ImageManager imgCache = new ImageManager().setTarget(imageLoadListener);
	// 처음 보여질 때 한 번만 popup effect 대상으로 등록한다
	private boolean firstShow = true;
	/**
	 * Maps a layoutAttrs map to its script cache. HashMap keys compare by content, so setting an
	 * equal layout map again returns the same cache.
	 */
	private HashMap layoutCaches = new HashMap();
	private LinearLayout loadingLayout = null;
	private ProgressBar loadingProgress = null;

	/**
	 * The last top, parent and own visibility recorded by preVisibility. -1 means nothing has been
	 * recorded yet, so the first pass where all three are VISIBLE counts as shown.
	 */
	private int topVisibility = -1; //before top visibility value
	private int superVisibility = -1; //before super visibility value
	private int selfVisibility = -1;
	/**
	 * This control's own enabled setting. When it is false, setEnabledRecursive disables this
	 * control and its subtree whatever the parent state is.
	 */
	private boolean enabledFlag = true;

	GestureListener visibilityHelper;
	private EventObject eventObject;

	public BaseControl(MOMLContext context) {
		super(context);
	}

	/**
	 * The id comes from the "id" attribute, or is generated from the element name when that
	 * attribute is empty. eventObject is created after the id is settled, because it is built with
	 * that id.
	 */
	public BaseControl(MOMLContext context, MOMLUIFrameLayout parentElement, DocumentNode uiElement) {
		super(context, parentElement, uiElement);

		visibilityHelper = new GestureListener(this, (byte) 0);

		String attrId = uiElement.getAttrValue("id");
		if (!MOMLMisc.isEmpty(attrId)) {
			setId(attrId);
		} else {
			setId(context.getGeneratedId(uiElement.getName()));
		}
		eventObject = new EventObject(context, id);
	}

	/**
	 * A null id is ignored and the current id is kept. eventObject keeps the id it was created
	 * with.
	 */
	public void setId(String strId) {
		if (strId != null) {
			id = strId;
		}
	}

	private static int nextDataSourceId() {
		return idcounter++;
	}

	/**
	 * 영문으로 표현된 align 속성을 Gravity 값으로 변환한다.
	 * @param resizeStr align 속성값
	 * @return Gravity 값
	 */
	private int parseGravity(String resizeStr) {
		// addTextAlignDefault lets subclasses add default tokens before parsing; in this class it
		// returns the value unchanged.
		String str = addTextAlignDefault(resizeStr);
		StringTokenizer sToken = new StringTokenizer(str, "|");

		int resize = 0;

		// Tokens are split on "|" and OR-ed together; unknown tokens are skipped. For example
		// "left|vCenter" gives Gravity.LEFT | Gravity.CENTER_VERTICAL, and an empty string gives
		// 0.
		while (sToken.hasMoreTokens()) {
			String value = sToken.nextToken();

			if (value.equals("left")) {
				resize |= Gravity.LEFT;
			} else if(value.equals("right")) {
				resize |= Gravity.RIGHT;
			} else if(value.equals("top")) {
				resize |= Gravity.TOP;
			} else if(value.equals("bottom")) {
				resize |= Gravity.BOTTOM;
			} else if(value.equals("center")) {
				resize |= Gravity.CENTER;
			}  else if(value.equals("vCenter")) {
				resize |= Gravity.CENTER_VERTICAL;
			}  else if(value.equals("hCenter")) {
				resize |= Gravity.CENTER_HORIZONTAL;
			}
		}

		return resize;
	}

	/**
	 * When showing, the visibility state and the "visible" attribute are recorded before any
	 * effect runs, so children get onShow at the start. For both showing and hiding, the
	 * VisibilityTask handler runs when the effect completes, or at once when no effect attribute
	 * is set.
	 */
	private void applyVisibility(final int visibility, final String visibleStr) {
		boolean isVisible = false;
		if (visibility == View.VISIBLE) {
			setPreVisibility(this, visibility, visibility, visibility);
			setAttrValue("visible", visibleStr);
			isVisible = true;
		}

		// Stops any effect still running on this control before a new one starts.
		EffectUtils.stopEffect(this);

		EffectHandler handler = new VisibilityTask(this).configure(visibility, visibleStr, isVisible);
		if ("visible".equals(visibleStr)) {
			checkAndApplyViewEffect("showEffect", handler);
		} else {
			checkAndApplyViewEffect("hideEffect", handler);
		}
	}

	/**
	 * A BaseControl whose enabledFlag is false forces false on itself and everything below it. The
	 * walk goes down only when a view's enabled state actually changes, so a subtree whose root
	 * already matches is not visited.
	 */
	private static void setEnabledRecursive(Object v, boolean flag) {
		if (v instanceof BaseControl) {
			BaseControl ctrl = (BaseControl) v;
			if (!ctrl.enabledFlag) {
				flag = false;
			}
		}

		if (v instanceof View) {
			View view = (View) v;
			if (flag != view.isEnabled()) {
				view.setEnabled(flag);
				if (v instanceof ViewGroup) {
					ViewGroup group = ((ViewGroup) v);
					// Recursively propagate changes
					final int NC = group.getChildCount();
					for (int i = 0; i < NC; i++) {
						setEnabledRecursive(group.getChildAt(i), flag);
					}
				}
			}
		}
	}

	private void notifyChildrenPreVisibility(
			BaseControl topCtrl, int topVis, int superVis, int selfVis) {
		// topCtrl is the control where the pass started, and it passes its parent value on
		// unchanged. Below it, a control that is INVISIBLE itself or under an INVISIBLE parent
		// passes INVISIBLE down. Example: top A, then B with self INVISIBLE, then C: C receives
		// superVis INVISIBLE. Only INVISIBLE is checked here.
		if (topCtrl == this) {
			;
		} else if (superVis == View.INVISIBLE || selfVis == View.INVISIBLE) {
			superVis = View.INVISIBLE;
		}

		final int childSize = childViews.size();
		for (int i = 0; i < childSize; i++) {
			notifyChildPreVisibility(i, topCtrl, topVis, superVis);
		}
	}

	/**
	 * Lets other code in this package call the superclass setMomlVisibility directly, skipping
	 * this class's override and its effect handling.
	 */
	static void applySuperMomlVisibility(BaseControl ctrl, String visibleStr) {
		ctrl.superSetMomlVisibility(visibleStr);
	}

	/**
	 * Walks up the parent chain and returns false at the first disabled View. A parent that is not
	 * a View ends the walk with true.
	 */
	private static boolean isEffectivelyEnabled(Object object) {
		if (object instanceof View) {
			View view = (View) object;

			if (!view.isEnabled()) {
				return false;
			}

			ViewParent p = view.getParent();

			if (p != null) {
				return isEffectivelyEnabled(p);
			}
		}

		return true;
	}

	/**
	 * xpath를 사용하는 경우 부모 container의 dataSource URL을 기준 경로로 사용한다.
	 * @param path
	 */
	private String resolveBasePath(String path) {
		String relativePath = uiElement.getRelativePath();
		if (path.contains("xpath")) {
			MOMLUIContainer container = getParentContainer();
			DocumentNode parentUiElement = container.uiElement;
			String dataSourcePath = parentUiElement.getAttrValue("dataSource");

			if (dataSourcePath !=null) {
				int lastIndex = dataSourcePath.indexOf("http://");
				if (lastIndex >=0) {
					String binaryName = dataSourcePath.substring(lastIndex);
					relativePath = MOMLMisc.getParentPath(binaryName);
				}
			}
		}
		return relativePath;
	}

	private void updateLayoutAttr() {
		// A RELATIVE layout is written back with four values, any other layout type with two.
		// Example: {"0","0","100","auto"} under RELATIVE becomes "0,0,100,auto". setAttrValue may
		// decline the write during a layout-only pass.
		String str = getRealLayoutType().equals(LayoutTypeNames.names[LayoutType.RELATIVE.ordinal()]) ?
				String.format("%s,%s,%s,%s", layoutValues[0], layoutValues[1], layoutValues[2], layoutValues[3])
				: String.format("%s,%s", layoutValues[0], layoutValues[1]);
		setAttrValue("layout", str);
	}

	private static void addPopupEffectTarget(BaseControl ctrl) {
		// Only controls that are visible and have a non-empty showEffect are added.
		if (ctrl.getVisibility() == View.VISIBLE) {
			String showEffect = ctrl.getAttrValue("showEffect");
			if (showEffect != null && showEffect.length() != 0 && popupEffectTargets != null) {
				popupEffectTargets.add(ctrl);
			}
		}
	}

	private void clearCachedImages() {
		defaultDw = null;
		pressedDw = null;
		checkedDw = null;
		pressedCheckedDw = null;

		loadingImgPath = null;
		defaultImgPath = null;
		pressedImgPath = null;
		checkedImgPath = null;
		pressedCheckedImgPath = null;
	}

	/**
	 * 지정한 이미지 속성의 리소스를 컨트롤 크기에 맞춰 로드한다.
	 */
	private void loadAttrImage(String attrName) {
		// Loading waits until layout params hold positive sizes, so MATCH_PARENT or WRAP_CONTENT
		// values (negative) skip it. setDefaultImg and the other setters apply the same rule.
		int ctrlWidth = getLayoutParams().width;
		int ctrlHeight = getLayoutParams().height;

		if (ctrlWidth > 0 && ctrlHeight > 0) {
			String attrValue = getAttrValue(attrName);
			if (MOMLMisc.isNotEmpty(attrValue)) {
				String resPath = getResPath(attrValue);
				String path = getMomlContext().getResFileManager().calculateResPath(resPath);

				if (path != null) {
					// 새 default image를 로드하는 경우 loading 효과를 시작한다.
					if (attrName.equals("defaultImg") && !path.equals(defaultImgPath)
							&& (getFunctionCallType() & FUNCTION_CALLTYPE_LAYOUT_REUSE_RELOADING) == 0) {
						startLoading();
					}

					// The image is requested at the control's size, and the result is delivered to
					// imageLoadListener.
					imgCache.loadImage(getMomlContext(), path, attrName, ctrlWidth, ctrlHeight, "SHOW");
				}
			}
		}
	}

	/**
	 * Applies the parent's effective enabled state to this control and its subtree, while controls
	 * with enabledFlag false stay disabled.
	 */
	private static void propagateVisibilityFromParent(BaseControl ctrl) {
		setEnabledRecursive(ctrl, isEffectivelyEnabled(ctrl.getParent()));
	}

	private void showLoadingProgress() {
		String loadingEffect = getAttrValue("loadingEffect");

		// The spinner is added only when loadingEffect contains "progressBar", and only once;
		// later calls reuse it.
		if (loadingEffect != null && loadingEffect.contains("progressBar")) {
			ensureLoadingLayout();

			if (loadingProgress == null) {
				loadingProgress = new ProgressBar(getWindowContext());

				ViewGroup.LayoutParams params = getLayoutParams();

				// The spinner is square, with a side of half the smaller dimension. Example:
				// 200x120 gives 60x60.
				int progressSize = params.width > params.height ? params.height : params.width;
				progressSize = progressSize/2;
				loadingProgress.setLayoutParams(new FrameLayout.LayoutParams(progressSize, progressSize));

				loadingProgress.setBackgroundColor(Color.TRANSPARENT);

				loadingLayout.addView(loadingProgress);
			}
		}
	}

	/**
	 * Runs an alpha 0→1 animation over 700 ms on the image view; a null owner does nothing.
	 */
	public static void displayWithFaidInEffect(BaseControl owner) {
		if (owner == null)
			return;

		Animation ani;

		AnimationSet as = new AnimationSet(true);
		as.setInterpolator(new AccelerateDecelerateInterpolator());

		ani = new AlphaAnimation(0, 1);
		ani.setDuration(700L);//ms
		as.addAnimation(ani);

		owner.getImgView().setAnimation(as);
	}

	private void showLoadingImage() {
		String loadingImgName = getAttrValue("loadingImg");

		// The overlay is created before the image is requested, so preUpdateImage("loadingImg")
		// has a layout to paint on.
		if (loadingImgName != null && loadingImgName.length() != 0) {
			ensureLoadingLayout();
			loadAttrImage("loadingImg");
		}
	}

	private void startLoading() {
		loading = true;

		showLoadingImage();
		showLoadingProgress();
	}

	private void stopLoading() {
		loading = false;

		removeLoadingLayout();
	}

	/**
	 * Registers once the script-visible names and the Java members they map to; later calls return
	 * the same object. Where the mapped method is shown here, the number after the names matches
	 * its argument count (0 for getDocumentUrl, 1 for runScript). "img" maps to the defaultImg
	 * property.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("WINDOW", "1.1.7", "1.0.0", "", BaseControl.class.getSuperclass());
			objApiInfo.registerMethod("fullPathId", "getFullId", 0, "1.0.7", "1.0.7", "1.1.2");
			objApiInfo.registerMethod("fullId", "getFullId", 0, "1.0.7", "1.0.7", "");

			objApiInfo.registerProperty("img", "defaultImg", "1.1.7", "1.1.7", "");
			objApiInfo.registerProperty("defaultImg", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("pressedImg", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("checkedImg", null, "1.0.0.hidden", "1.0.0", "");
			objApiInfo.registerProperty("pressedCheckedImg", null, "1.0.0.hidden", "1.0.0", "");

			objApiInfo.registerProperty("dataSource", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("dataList", null, "1.0.0", "1.0.0", "");

			objApiInfo.registerMethod("addEventListener", null, true, 2, "1.0.7", "1.0.7", "");
			objApiInfo.registerMethod("removeEventListener", null, true, 2, "1.0.7", "1.0.7", "");
			objApiInfo.registerMethod("fireEvent", "momlFireEvent", -1, "1.1.7", "1.1.7", "");

			objApiInfo.registerProperty("enabled", "MomlEnabled", "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("documentUrl", "getDocumentUrl", 0, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("runScript", "runScript", 1, "1.1.5", "1.1.5", "");
		}
		return objApiInfo;
	}

	private void ensureLoadingLayout() {
		// Creates a full-size, centred, transparent overlay once. It is added as the last child so
		// it draws above the image view, which sits at index 0.
		if (loadingLayout == null) {
			loadingLayout = new LinearLayout(getWindowContext());
			loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams llLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);

			loadingLayout.setLayoutParams(llLayoutParams);
			loadingLayout.setGravity(Gravity.CENTER);
			loadingLayout.setBackgroundColor(Color.TRANSPARENT);

			getBaseGroupView().addView(loadingLayout, getBaseGroupView().getChildCount());

		}
	}

	/** default image가 로드되면 loading 효과를 정리한다 */
	private void finishLoading() {
		// Acts only when the overlay exists and the default drawable has arrived. The cached
		// loading image is released only if a loading image path was recorded.
		final boolean LOAD_COMPLETE = loadingLayout != null && defaultDw != null;
		if (LOAD_COMPLETE) {
			String loadingImgName = loadingImgPath;

			stopLoading();

			if (MOMLMisc.isNotEmpty(loadingImgName)) {
				imgCache.release("loadingImg");
			}
		}
	}

	private void removeLoadingProgress() {
		// Uses loadingLayout, so removeLoadingLayout calls it before clearing that field.
		if (loadingProgress != null) {
			loadingLayout.removeView(loadingProgress);
			loadingProgress = null;
		}
	}

	private void removeLoadingLayout() {
		if (loadingLayout != null) {
			getBaseGroupView().removeView(loadingLayout);
			removeLoadingProgress();
			loadingLayout = null;
		}
	}

	private void hideImages() {
		// Each path is null until postUpdateImage records it, so only images that were already
		// applied are switched to HIDE.
		if (defaultImgPath != null) {
			imgCache.applyImage(defaultImgPath, "defaultImg", "HIDE");
		}
		if (pressedImgPath != null) {
			imgCache.applyImage(pressedImgPath, "pressedImg", "HIDE");
		}
		if (checkedImgPath != null) {
			imgCache.applyImage(checkedImgPath, "checkedImg", "HIDE");
		}
		if (pressedCheckedImgPath != null) {
			imgCache.applyImage(pressedCheckedImgPath, "pressedCheckedImg", "HIDE");
		}
	}

	private void removeDataSource() {
		// The unregister call uses the same context id and data source id that
		// _setDataSourceInternal registered.
		if (dataSourceId != null) {
			DataSourceManager.removeDataSource(getMomlContext().getId(), dataSourceId);
		}
	}

	public static void setDrawableImg(String strSrc, View v) {
	}

	protected void _setDataSourceInternal(CallContext caller, String strDataSource) {
		// The previous registration is dropped first, so a control holds at most one data source.
		// An empty value leaves none, and a new one gets the next counter value as a string id.
		if (dataSourceId != null) {
			DataSourceManager.removeDataSource(getMomlContext().getId(), dataSourceId);
			dataSourceId = null;
		}

		if (MOMLMisc.isNotEmpty(strDataSource)) {// add datasource
			dataSourceId = "" + nextDataSourceId();

			// Registers with the element's relative path and the evaluated dataList script.
			DataSourceManager.addDataSource(getMomlContext(), caller, dataSourceId,
					uiElement.getRelativePath(), strDataSource, getAttrScriptResult("dataList"));
		}
	}

	public void addEventListener(CallContext p_caller, String eventName, String methodName) {
		// A null method name is ignored. With isWebViewOverlay set to "true", the listener goes to
		// the context's web-kit list under this control's id instead of eventObject.
		if (methodName != null) {
			String isWebViewOverlayAttr = getAttrValue("isWebViewOverlay");
			if (isWebViewOverlayAttr != null && isWebViewOverlayAttr.equals("true"))
				getMomlContext().addEventListenerToWebKit(id, eventName, methodName);
			else if (eventObject != null) {
				this.eventObject.addEventListener(p_caller, eventName, methodName);
			}
		}
	}

	protected String addTextAlignDefault(String align) {
		return align;
	}

	/**
	 * The effect attribute is parsed into type, duration and option. When there is no effect the
	 * handler completes immediately, so callers get onComplete in both cases.
	 */
	public void checkAndApplyViewEffect(String eventName, EffectHandler effectHandler) {
		String effectValue = getAttrValue(eventName);
		if (effectValue != null && effectValue.length() != 0) {
			boolean isShow = eventName.equals("showEffect");
			String effectType = EffectAttrParser.parseType(effectValue);
			int duration = EffectAttrParser.parseDuration(effectValue);
			int option = EffectAttrParser.parseOption(effectValue);
			EffectUtils.applyEffect(getWindowContext(), getMomlContext().getMomlView(), superView, this, isShow, effectType, duration, option, effectHandler);
		} else if (effectHandler != null) {
			// 적용할 effect가 없으면 바로 완료 처리한다
			effectHandler.onComplete();
		}
	}

	/**
	 * Clears every run-time value and every cached script result for the current layout map.
	 */
	public void clearUserAndLayoutCacheAttrs() {
		userAttrs.clear();
		layoutCache.clear();
	}

	public void clearUserAndLayoutCacheAttrsByLayoutAttr() {
		// Only attributes whose layout value contains script are dropped, so parseLayoutAttrScript
		// evaluates them again; static values stay.
		for (Map.Entry e : (Set<Map.Entry>) layoutAttrs.entrySet()) {
			String value = (String) e.getValue();
			if (AgateScriptBridge.hasScript(value)) {
				String key = (String) e.getKey();
				userAttrs.remove(key);
				layoutCache.remove(key);
			}
		}
	}

	public void copyDeprecatedAttr(String src, String dest) {
		// Copies only when the layout lacks the new name. Example: "img" → "defaultImg" is copied
		// from the resolved img value; when themes are on, it goes into themeAttrs so getAttrValue
		// finds it there.
		String layoutAttr_dest = (String) layoutAttrs.get(dest);
		if (layoutAttr_dest == null) {
			String value = getAttrValue(src);
			if (MOMLMisc.isNotEmpty(value)) {
				if (ThemeConfig.useThemeAttrs) themeAttrs.put(dest, value);
				else layoutAttrs.put(dest, value);
			}
		}
	}

	public void destroyView() {
		clearCachedImages();
		imgCache.clearAll();
	}

	@SuppressWarnings("unchecked")
	public void dispatchEvent(String eventName, ArrayList eventList) {
		if (eventObject != null)
			this.eventObject.dispatchEvent(eventName, eventList);
	}

	/**
	 * The superclass gets the event first. Only when it returns null does the attribute named like
	 * the event run as an action with the parameters, and then listeners receive the parameters as
	 * position-named pairs.
	 */
	@Override
	public String fireEvent(String strEvent, String... params) {
		String res = super.fireEvent(strEvent, params);
		if (res == null) {
			res = runAction(getAttrValue(strEvent), params);
			dispatchEvent(strEvent, namedParams(params));
		}
		return res;
	}

	/** Event parameters as the name/value pairs that listeners take, named by position. */
	private static ArrayList namedParams(String[] params) {
		ArrayList pairs = new ArrayList();
		// Example: ("a","b") becomes ["0","a","1","b"].
		for (int i = 0; i < params.length; i++) {
			pairs.add(String.valueOf(i));
			pairs.add(params[i]);
		}
		return pairs;
	}

	/**
	 * Same flow as fireEvent, but the script to run is passed in rather than read from the event's
	 * attribute.
	 */
	public String fireEventWithScript(String eventName, String strScript, String... params) {
		String res = super.fireEvent(eventName, params);
		if (res == null) {
			res = runAction(strScript, params);
			dispatchEvent(eventName, namedParams(params));
		}
		return res;
	}

	public String getAttrScriptResult(String attrName) {
		String attrValue = getAttrValue(attrName);
		// The attribute text is evaluated as script with this control as caller; an absent
		// attribute gives null.
		return attrValue == null ? null : AgateScriptBridge.evaluateScript(getMomlContext(), new CallContext(this), attrValue);
	}

	/**
	 * Lookup order: userAttrs, layoutCache, then themeAttrs when themes are on, otherwise
	 * layoutAttrs, the theme item for themeId and the element name, and finally
	 * getDefaultAttrValue. Any exception is printed and whatever was found so far is returned.
	 */
	public String getAttrValue(String attrName) {
		if (attrName == null) return null;
		String attrValue = null;
		try {
			attrValue = (String) userAttrs.get(attrName);
			if (attrValue == null) {
				attrValue = (String) layoutCache.get(attrName);
				if (attrValue == null) {
					//themeAttrs에는 themeItem과 layout 속성이 미리 합쳐져 있다.
					boolean useThemeAttrs = ThemeConfig.useThemeAttrs;
					if (useThemeAttrs) {
						attrValue = (String) themeAttrs.get(attrName);
						if (attrValue != null) {
							// "_n_ull" marks a name already looked up with no value, so later
							// reads return null without walking the layers again.
							return attrValue.equals("_n_ull") ? null : attrValue;
						}
					}

					attrValue = (String) layoutAttrs.get(attrName);

					if (attrValue == null) {
						String themeId = (String) layoutAttrs.get("themeId");
						HashMap defAttrMap = null;
						MOMLUIContainer container = getDocumentContainer();
						if (container != null) {
							defAttrMap = container.getThemeItem(themeId, uiElement.getName());
						}

						if (defAttrMap != null) attrValue = (String) defAttrMap.get(attrName); //themeItem
						if (attrValue == null) attrValue = getDefaultAttrValue(attrName);
					}

					if (useThemeAttrs) {
						// Results found by the walk are remembered in themeAttrs; run-time and
						// cached values are not, because they are checked first anyway.
						themeAttrs.put(attrName, attrValue != null ? attrValue : "_n_ull");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attrValue;
	}

	/**
	 * Bit 1 means the width is "auto" and bit 2 means the height is "auto"; -1 means there are no
	 * layout values. A four-value RELATIVE layout keeps its size at indices 2 and 3, other layouts
	 * at 0 and 1. Example: {"0","0","auto","40"} under RELATIVE gives 1.
	 */
	public int getAutoSizeMode() {
		if (layoutValues == null)
			return -1;

		int mode = 0;

		int l = 0;
		if (layoutValues.length == 4 && getRealLayoutType().equals(LayoutTypeNames.names[LayoutType.RELATIVE.ordinal()])) {
			l = 2;
		}

		if (layoutValues[l].equals("auto")) {
			mode |= 1;
		}

		if (layoutValues[l+1].equals("auto")) {
			mode |= 2;
		}

		return mode;
	}

	/**
	 * The image view and the loading overlay are added to this group; subclasses may return a
	 * different one.
	 */
	public ViewGroup getBaseGroupView() {
		return this;
	}

	public String getCheckedImg() {
		return getAttrValue("checkedImg");
	}

	public String getDataList() {
		return getAttrValue("dataList");
	}

	public String getDataSource() {
		return getAttrValue("dataSource");
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	protected String getDefaultAttrValue(String attrName) {
		return null;
	}

	public String getDefaultImg() {
		return getAttrValue("defaultImg");
	}

	public String getDocumentUrl() {
		return uiElement.getFilePath();
	}

	public int getFunctionCallType() {
		return functionCallType;
	}

	public View getImgView() {
		// Created once at full size and inserted at index 0 so it draws beneath the other
		// children. setMOMLAttribute calls this at its end so the view exists after attributes are
		// applied.
		if (imgView == null) {
			imgView = new ImageView(getWindowContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			imgView.setLayoutParams(params);
			imgView.setBackgroundColor(Color.TRANSPARENT);
			getBaseGroupView().addView(imgView, 0);
		}
		return imgView;
	}

	@Override public float getMOMLAutoSize(int layoutParamsOption) {
		super.getMOMLAutoSize(layoutParamsOption);

		View view = getCtrlView();
		return getMOMLAutoSize(view, layoutParamsOption);
	}

	/**
	 * Option 2 measures with unspecified width and, if index 3 of the update values is non-zero,
	 * an exact height of that size. It returns the measured width divided by the parent width
	 * ratio. Option 3 mirrors this using index 2 and height. Example: a measured width of 300 with
	 * a ratio of 1.5 gives 200. Any other option returns -1.
	 */
	public float getMOMLAutoSize(View view, int layoutParamsOption) {

		float value = -1.0f;
		if (view != null) {

			if (layoutParamsOption == 2) {
				int right = getMomlUpdateLayoutValues()[3];
				view.measure(0, right != 0 ? View.MeasureSpec.makeMeasureSpec(right, View.MeasureSpec.EXACTLY) : 0);

				value = (view.getMeasuredWidth()) * (1.0f / getParentWidthRatio());
			}
			else if (layoutParamsOption == 3) {
				int bottom = getMomlUpdateLayoutValues()[2];
				view.measure(bottom != 0 ? View.MeasureSpec.makeMeasureSpec(bottom, View.MeasureSpec.EXACTLY) : 0, 0);

				value = (view.getMeasuredHeight()) * (1.0f / getParentHeightRatio());
			}

		}
		return value;
	}

	public boolean getMomlEnabled() {
		return enabledFlag;
	}

	public String getPressedCheckedImg() {
		return getAttrValue("pressedCheckedImg");
	}

	public String getPressedImg() {
		return getAttrValue("pressedImg");
	}

	public String getResPath(String path) {
		// Script in the path is evaluated against the element's "target". A result that is a
		// colour is returned as is; any other result is joined to the base path from
		// resolveBasePath.
		String relativePath = resolveBasePath(path);
		AgateScriptBridge agsb = new AgateScriptBridge(getMomlContext(), new CallContext(this), uiElement.getAttrValue("target"));
		String imgPath = agsb.parse(path);
		AgateScriptBridge.reset();

		if (!MOMLColor.isColor(imgPath)) {
			imgPath = MOMLMisc.combinePath(relativePath, imgPath);
		}

		return imgPath;
	}

	public final void initAutoWidthHeight(View view) {
		if (view != null) {
			// A two-value layout holds the size at indices 0 and 1, otherwise at 2 and 3. An
			// unconstrained measure runs when either value contains "auto".
			int widthIndex = 2;
			int heightIndex = 3;
			if (layoutValues.length == 2) {
				widthIndex = 0;
				heightIndex = 1;
			}
			if (layoutValues[widthIndex].contains("auto") || layoutValues[heightIndex].contains("auto")) {
				view.measure(0, 0);
			}
		}
	}

	/**
	 * Outside a reuse pass every attribute is updated. During reuse only layout attributes whose
	 * value contains script are, and attributes absent from layoutAttrs are skipped.
	 */
	public boolean isUpdateNeedAttr(String propName) {
		boolean returnFlag = true;
		if ((getFunctionCallType() & FUNCTION_CALLTYPE_LAYOUT_REUSE) != 0) {
			returnFlag = false;

			// 재사용 시에는 스크립트가 포함된 layout 속성만 다시 적용한다
			if (layoutAttrs.containsKey(propName)) {
				returnFlag = AgateScriptBridge.hasScript((String) layoutAttrs.get(propName));
			}
		}

		return returnFlag;
	}

	/**
	 * The first argument is the event name and the rest are stringified parameters. Example:
	 * ("onTap", 3, "x") calls fireEvent("onTap", "3", "x"); an empty call returns null.
	 */
	public String momlFireEvent(Object... args) {
		if (args.length != 0) {
			String[] params = new String[args.length - 1];
			for (int i = 1; i < args.length; i++) {
				params[i - 1] = args[i].toString();
			}
			return fireEvent(args[0].toString(), params);
		}
		return null;
	}

	/**
	 * Children that are not BaseControl are skipped; each BaseControl child passes its own current
	 * visibility as its self value.
	 */
	protected void notifyChildPreVisibility(int childIndex, BaseControl topCtrl, int topVisibility, int superVisibility) {
		MOMLUIFrameLayout child = (MOMLUIFrameLayout) childViews.get(childIndex);
		if (child instanceof BaseControl) {
			BaseControl ctrl = (BaseControl) child;
			ctrl.preVisibility(topCtrl, topVisibility, superVisibility, ctrl.getVisibility());
		}
	}

	@Override protected void onInitialUpdate() {
		super.onInitialUpdate();

		// A control disabled through its attribute applies its subtree's enabled state here.
		// setMomlEnabled does the same only after the initial update.
		if (!getMomlEnabled()) {
			propagateVisibilityFromParent(this);
		}
	}

	/**
	 * Runs the initial update once for this control and every view below it that has not had it,
	 * parents before children: the flag is set and onInitialUpdate runs.
	 */
	public void initialUpdate() {
		if (!isInitialUpdated) {
			isInitialUpdated = true;
			onInitialUpdate();
		}
		// Iterates a copy, so changes a child's update makes to childViews do not disturb this
		// pass.
		ArrayList children = new ArrayList(childViews);
		for (int i = 0; i < children.size(); i++) {
			MOMLUIFrameLayout child = (MOMLUIFrameLayout) children.get(i);
			if (child instanceof BaseControl) {
				((BaseControl) child).initialUpdate();
			} else if (!child.isInitialUpdated) {
				child.isInitialUpdated = true;
				child.onInitialUpdate();
			}
		}
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// On a bounds change the image attributes are resolved again, and each setter requests
		// loading when sizes are positive.
		if (changed)
		{
			if (isUpdateNeedAttr("defaultImg")) setDefaultImg(parseLayoutAttrScript("defaultImg"));
			if (isUpdateNeedAttr("pressedImg")) setPressedImg(parseLayoutAttrScript("pressedImg"));
			if (isUpdateNeedAttr("checkedImg")) setCheckedImg(parseLayoutAttrScript("checkedImg"));
			if (isUpdateNeedAttr("pressedCheckedImg")) setPressedCheckedImg(parseLayoutAttrScript("pressedCheckedImg"));
		}
	}

	@Override public void onRatioChanged() {
		// Padding values depend on the screen ratio, so they are applied again when it changes.
		String strPadd = getAttrValue("padding");
		setMomlPadding(strPadd);
	}

	/**
	 * A script value is evaluated once per layout cache and stored. If the script itself set a
	 * run-time value for the same name, that value is returned instead of the script result.
	 */
	public String parseLayoutAttrScript(String attrName) {
		String attrValue = (String) userAttrs.get(attrName);

		if (attrValue == null) {
			attrValue = (String) layoutCache.get(attrName);

			if (attrValue == null) {
				String m_strAttValue = getAttrValue(attrName);
				if (m_strAttValue != null) {
					String parsedValue = AgateScriptBridge.evaluateScript(getMomlContext(), new CallContext(this), m_strAttValue);
					layoutCache.put(attrName, parsedValue);

					// 스크립트 실행 중 사용자 값이 설정되었다면 그 값을 우선한다
					attrValue = (String) userAttrs.get(attrName);

					if (attrValue == null)
						attrValue = parsedValue;
				}
			}
		}
		return attrValue;
	}

	public final void postUpdateImage(String imgType, String path) {
		if (imgType.equals("defaultImg")) {
			// A fade-in plays only for a new non-colour default image that arrives while loading,
			// with "fadeIn" in loadingEffect and the control visible. The comparison uses the old
			// path, so it must run before defaultImgPath is overwritten.
			if (!MOMLColor.isColor(path) && !path.equals(defaultImgPath) && loading) {
				String loadingEffect = getAttrValue("loadingEffect");
				if (loadingEffect != null && loadingEffect.contains("fadeIn") && getVisibility() == View.VISIBLE)
					displayWithFaidInEffect(this);
			}

			// Closes the overlay once the default drawable is present. The recorded path then lets
			// loadAttrImage skip the overlay for the same image.
			finishLoading();
			defaultImgPath = path;
		}
		else if (imgType.equals("pressedImg"))
			pressedImgPath = path;
		else if (imgType.equals("checkedImg"))
			checkedImgPath = path;
		else if (imgType.equals("pressedCheckedImg"))
			pressedCheckedImgPath = path;
		else if (imgType.equals("loadingImg"))
			loadingImgPath = path;
	}

	public final void preUpdateImage(String imgType, Drawable dw) {
		// A loading image becomes the overlay background; the other types are kept in their
		// drawable fields, and updateImage paints only defaultDw.
		if (imgType.equals("loadingImg")) {
			if (loadingLayout != null) {
				loadingLayout.setBackgroundDrawable(dw);
			}
		} else {
			if (imgType.equals("defaultImg"))
				defaultDw = dw;
			else if (imgType.equals("pressedImg"))
				pressedDw = dw;
			else if (imgType.equals("checkedImg"))
				checkedDw = dw;
			else if (imgType.equals("pressedCheckedImg"))
				pressedCheckedDw = dw;
		}
	}

	/**
	 * Does nothing before the initial update. The control counts as visible only when top, parent
	 * and own values are all VISIBLE, and onShow or onHide fire only when that changes. New values
	 * are stored before events fire. The first show registers a popup effect target once, and
	 * children are notified even when nothing changed here.
	 */
	protected void preVisibility(BaseControl topCtrl, int topVisibility, int superVisibility, int selfVisiblity) {
		if (isInitialUpdated) {
			boolean wasVisible = this.topVisibility == View.VISIBLE && this.superVisibility == View.VISIBLE
					&& this.selfVisibility == View.VISIBLE;
			boolean isVisible = topVisibility == View.VISIBLE && superVisibility == View.VISIBLE
					&& selfVisiblity == View.VISIBLE;
			boolean shown = isVisible && !wasVisible;
			boolean hidden = wasVisible && !isVisible;

			this.topVisibility = topVisibility;
			this.superVisibility = superVisibility;
			this.selfVisibility = selfVisiblity;

			if (shown) {
				fireEvent("onShow");
				requestImageLoading();
				if (firstShow) {
					firstShow = false;
					addPopupEffectTarget(this);
				}
			}
			if (hidden) {
				fireEvent("onHide");
				hideImages();
			}
			notifyChildrenPreVisibility(topCtrl, topVisibility, superVisibility, selfVisiblity);
		}
	}

	@Override public void remove() {
		// onDestroy fires while the control is still intact; animations, images and the data
		// source are released before the superclass removes the view.
		fireEvent("onDestroy");
		clearAnimation();
		destroyView();
		removeDataSource();
		super.remove();
	}

	public void removeEventListener(CallContext p_caller, String eventName, String methodName) {
		if (eventObject != null)
			this.eventObject.removeEventListener(p_caller, eventName, methodName);
	}

	protected void requestImageLoading() {
		// Each of the four requests is skipped when its attribute is empty or the size is not yet
		// positive.
		loadAttrImage("defaultImg");
		loadAttrImage("pressedImg");
		loadAttrImage("checkedImg");
		loadAttrImage("pressedCheckedImg");
	}

	public String runAction(String strAction) {
		String strRet = "";

		// An empty action returns "". A local symbol table is created before the command and
		// restored after it, using the "target" attribute as the target.
		if (MOMLMisc.isNotEmpty(strAction)) {
			int symbolTableId;

			symbolTableId = MOMLScriptManager.createLocalSymbolTable();
			strRet = runCommand(strAction, getAttrValue("target"));
			MOMLScriptManager.restoreLocalSymbolTable(symbolTableId, true);
		}

		return strRet;
	}

	public String runAction(String strAction, String... params) {
		// The parameters are merged into the action text by AgateScriptBridge.formatAction before
		// running.
		return runAction(AgateScriptBridge.formatAction(strAction, params));
	}

	public String runCommand(String p_command, String p_target) {
		String strRet = "";

		if (MOMLMisc.isNotEmpty(p_command)) {
			XpathManager xpathManager = new XpathManager();

			// Inside a data-bound parent, where the id is set and the position is not -1, that id
			// and position are saved with XpathManager before the script executes.
			if (parentDataSourceId != null && parentDataSourcePos != -1) {
				xpathManager.xpathSaveDataSource(getMomlContext().getId(), parentDataSourceId, parentDataSourcePos);
			}

			CallContext caller = new CallContext(this);
			AgateScriptBridge agsb = new AgateScriptBridge(getMomlContext(), caller, p_target);
			strRet = agsb.execute(uiElement.getRelativePath(), p_command);
			AgateScriptBridge.reset();
		}

		return strRet;
	}

	/**
	 * Same scoping as runAction, but with an empty target.
	 */
	public String runScript(String strScript) {
		String res = "";
		if (MOMLMisc.isNotEmpty(strScript)) {
			int symbolTableId2 = MOMLScriptManager.createLocalSymbolTable();
			res = runCommand(strScript, "");
			MOMLScriptManager.restoreLocalSymbolTable(symbolTableId2, true);
		}
		return res;
	}

	public void setAttrValue(String attrName, String newValue) {
		int prevCallType = getFunctionCallType();
		// The write is skipped only when LAYOUT is set without SCRIPT, so values applied during a
		// layout pass are not stored as run-time values. Example: type 2 is skipped, while 3, 4 or
		// 0 store the value.
		boolean allow = (prevCallType & FUNCTION_CALLTYPE_SCRIPT) != 0 || (prevCallType & FUNCTION_CALLTYPE_LAYOUT) == 0;
		if (allow) {
			userAttrs.put(attrName, newValue);
		}
	}

	public void setCheckedImg(String value) {
		// A null value changes nothing. Once stored, all four state images are requested, not only
		// the checked one.
		if (value != null) {
			setAttrValue("checkedImg", value);
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			// layout 이 적용되었을 때만 image를 load한다
			if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0)
				requestImageLoading();
		}
	}

	public void setChildElement(DocumentNode parentElement, String parentDatasourceid, int parentDatasourcePos) {
		// Builds the UI for each child node through the parent container, passing along the data
		// source id and position; with no container nothing is built.
		for (int i = 0, n = parentElement.getItemSize(); i < n; ++i) {
			DocumentNode ce = (DocumentNode) parentElement.getItem(i);
			MOMLUIContainer curContainer = getParentContainer();

			if (curContainer != null) {
				curContainer.makeUIFromElements(this, ce, parentDatasourceid, parentDatasourcePos);
			}
		}
	}

	public void setDataList(String value) {
		setAttrValue("dataList", value);
	}

	public void setDataSource(CallContext caller, String p_strDataSource) {
		// The raw text is stored first. Registration is skipped for null, or when both the new
		// value and the existing id are empty, so an empty value with an existing id still clears
		// the old source.
		setAttrValue("dataSource", p_strDataSource);

		if (p_strDataSource != null && (MOMLMisc.isNotEmpty(p_strDataSource) || MOMLMisc.isNotEmpty(dataSourceId))) {
			String src = null;

			AgateScriptBridge agsb = new AgateScriptBridge(getMomlContext(), caller, getAttrValue("target"));
			src = agsb.parse(p_strDataSource);
			AgateScriptBridge.reset();

			_setDataSourceInternal(caller, src);
		}
	}

	public void setDefaultImg(String value) {
		if (value != null) {
			// During reuse, a previously set default image is released from the cache before the
			// new value replaces it.
			if ((getFunctionCallType() & FUNCTION_CALLTYPE_LAYOUT_REUSE) != 0) {
				String prevImgAttrValue = getAttrValue("defaultImg");

				boolean reuseDefaultImgPayload = MOMLMisc.isNotEmpty(prevImgAttrValue);
				if (reuseDefaultImgPayload) {
					imgCache.release("defaultImg");
				}
			}
			setAttrValue("defaultImg", value);

			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			// layout 이 적용되었을 때만 image를 load한다
			if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0)
				requestImageLoading();
		}
	}

	public void setFunctionCallType(int callType) {
		functionCallType = callType;
	}

	/**
	 * Must run before attributes are read: it picks the layout map, the themeAttrs merge and the
	 * script cache that getAttrValue uses.
	 */
	public void setLayoutAttrs(HashMap layoutAttrs) {
		this.layoutAttrs = layoutAttrs;

		//themeId에 해당하는 themeItem 값과 layout 속성을 HashMap(themeAttrs)에 미리 저장해둔다.
		boolean useThemeAttrs = ThemeConfig.useThemeAttrs;
		if (useThemeAttrs) {
			themeAttrs = new HashMap();
			String themeId = (String) this.layoutAttrs.get("themeId");
			HashMap defAttrMap = null;
			MOMLUIContainer container = getDocumentContainer();
			if (container != null) {
				defAttrMap = container.getThemeItem(themeId, uiElement.getName());
			}
			if (defAttrMap != null) themeAttrs.putAll(defAttrMap);//themeItem
			// Layout values override theme item values with the same key.
			themeAttrs.putAll(layoutAttrs);
		}

		HashMap cache = (HashMap) layoutCaches.get(this.layoutAttrs);

		if (cache == null) {
			cache = new HashMap();
			layoutCaches.put(this.layoutAttrs, cache);
		}

		layoutCache = cache;

		// Runs last because getAttrValue reads layoutCache, which is assigned just above.
		copyDeprecatedAttr("img", "defaultImg");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// MOML attribute를 설정하는 함수들은 이 함수를 통해서 설정된다.
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	protected void setMOMLAttribute() {
		if (isUpdateNeedAttr("layout")) {
			String layoutAttrValue = getAttrValue("layout");
			setDefaultLayout(layoutAttrValue);
		}

		if (isUpdateNeedAttr("padding")) setMomlPadding(getAttrValue("padding"));

		// "img" and "defaultImg" both go to setDefaultImg; defaultImg is applied second, so it
		// wins when both are set.
		if (isUpdateNeedAttr("img")) setDefaultImg(parseLayoutAttrScript("img"));
		if (isUpdateNeedAttr("defaultImg")) setDefaultImg(parseLayoutAttrScript("defaultImg"));
		if (isUpdateNeedAttr("pressedImg")) setPressedImg(parseLayoutAttrScript("pressedImg"));
		if (isUpdateNeedAttr("checkedImg")) setCheckedImg(parseLayoutAttrScript("checkedImg"));
		if (isUpdateNeedAttr("pressedCheckedImg")) setPressedCheckedImg(parseLayoutAttrScript("pressedCheckedImg"));

		if (isUpdateNeedAttr("align")) {
			setAlign(getAttrValue("align"));
		}

		if (isUpdateNeedAttr("resize")) {
			setResize(getAttrValue("resize"));
		}

		if (isUpdateNeedAttr("visible")) {
			setMomlVisibility(parseLayoutAttrScript("visible"));
		}

		if (isUpdateNeedAttr("target")) {
			setTargetId(parseLayoutAttrScript("target"));
		}

		if (isUpdateNeedAttr("resolution")) {
			setResolution(getAttrValue("resolution"));
		}

		if (isUpdateNeedAttr("margin")) setLayoutMargin(getAttrValue("margin"));

		if (isUpdateNeedAttr("enabled")) {
			// Evaluated through script, with true passed to MOMLMisc.parseBoolean as the fallback.
			this.enabledFlag = MOMLMisc.parseBoolean(parseLayoutAttrScript("enabled"), true);
		}

		getImgView();
	}

	public void setMomlEnabled(boolean flag) {
		// The attribute is updated too, so getAttrValue reports the new state. The subtree is
		// updated only after the initial update; before that, onInitialUpdate handles it.
		enabledFlag = flag;
		setAttrValue("enabled", MOMLMisc.toBooleanString(flag));
		if (isInitialUpdated) {
			propagateVisibilityFromParent(this);
		}
	}

	@Override public void setMomlLayoutHeight(String h) {
		// After the superclass call, layoutValues is written back into the "layout" attribute; the
		// other three setters do the same.
		super.setMomlLayoutHeight(h);
		updateLayoutAttr();
	}

	@Override public void setMomlLayoutLeft(String x) {
		super.setMomlLayoutLeft(x);
		updateLayoutAttr();
	}

	@Override public void setMomlLayoutTop(String y) {
		super.setMomlLayoutTop(y);
		updateLayoutAttr();
	}

	@Override public void setMomlLayoutWidth(String w) {
		super.setMomlLayoutWidth(w);
		updateLayoutAttr();
	}

	/**
	 * visible/1/true 값은 visible로, 그 외의 값은 invisible로 처리한다.
	 * @param visibleStr visible 속성값
	 */
	@Override
	public void setMomlVisibility(String visibleStr) {
		if (OrientationManager.isRotating()) {
			String tag = logTag;
		} else if (!EffectUtils.isEffectRunning(this)) {
			//visibility 속성 부재시 현재 visible값 따르기
			if (visibleStr == null) {
				visibleStr = "invisible";
				if (getVisibility() == View.VISIBLE) visibleStr = "visible";
			}

			int nVisible = View.INVISIBLE;
			if ("visible".equals(visibleStr) || visibleStr.equals("1") || visibleStr.equals("true")) {
				visibleStr = "visible";
				nVisible = View.VISIBLE;
			}

			if (getVisibility() != nVisible) {
				if (!isInitialUpdated) {
					setPreVisibility(this, nVisible, nVisible, nVisible);
					setAttrValue("visible", visibleStr);
					super.setMomlVisibility(visibleStr);
				} else {
					applyVisibility(nVisible, visibleStr);
				}
			}
		}
	}

	public void setPreVisibility(BaseControl topCtrl, int topVisibility, int superVisibility, int selfVisiblity) {
		// Before the initial update no state is recorded and no events fire.
		if (isInitialUpdated) {
			preVisibility(topCtrl, topVisibility, superVisibility, selfVisiblity);
		}
	}

	public void setPressedCheckedImg(String value) {
		if (value != null) {
			setAttrValue("pressedCheckedImg", value);

			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			// layout 이 적용되었을 때만 image를 load한다
			if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0)
				requestImageLoading();
		}
	}

	public void setPressedImg(String value) {
		if (value != null) {
			setAttrValue("pressedImg", value);

			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			// layout 이 적용되었을 때만 image를 load한다
			if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0)
				requestImageLoading();
		}
	}

	/**
	 * A non-null value creates a ScrollView and marks the control scrollable; null returns null
	 * and leaves the flag as it was.
	 */
	public ScrollView setScrollView(String value) {
		ScrollView sv;
		if (value == null) {
			sv = null;
		} else {
			scrollable = true;
			sv = new ScrollView(getWindowContext());
		}
		return sv;
	}

	public void setTargetId(String attrValue) { }

	public final void setTouchListener(View targetView) {
		// A null target means this control. Disabled views get no listeners. Each listener is
		// attached when its event attribute is non-empty or a UI object handler is found.
		if (targetView == null) {
			targetView = this;
		}

		if (targetView.isEnabled()) {
			MOMLUIObjectHandler uiObject = findUIObjectHandler();

			String strAttrOnClick = getAttrValue("onClick");

			if ((strAttrOnClick != null && strAttrOnClick.length() > 0) || uiObject != null) {
				hasClickListener = true;
				targetView.setOnClickListener(new ClickListener(this));

				// When the target is this control, this call replaces the ClickListener set just
				// above.
				if ("SRCVIEWBUTTON".equals(uiElement.getName()) && this instanceof View.OnClickListener) {
					this.setOnClickListener((View.OnClickListener) this);
				}
			}

			String strAttrOnLongClick = getAttrValue("onLongClick");
			if ((strAttrOnLongClick != null && strAttrOnLongClick.length() > 0) || uiObject != null) {
				targetView.setOnLongClickListener(new ElementLongClickListener(this));
			}

			if (
					MOMLMisc.isNotEmpty(getAttrValue("onTouchIn"))
					|| MOMLMisc.isNotEmpty(getAttrValue("onDoubleClick"))
					|| MOMLMisc.isNotEmpty(getAttrValue("onFlickLeft"))
					|| MOMLMisc.isNotEmpty(getAttrValue("onFlickRight"))
					|| MOMLMisc.isNotEmpty(getAttrValue("onFlickUp"))
					|| MOMLMisc.isNotEmpty(getAttrValue("onFlickDown"))
					|| uiObject != null
			) {
				targetView.setOnTouchListener(new GestureTouchListener(this));
			}
		}
	}

	public final boolean setViewAlign(String align, TextView tv) {
		// Returns true only when both arguments are non-null and the gravity was applied.
		boolean result = false;
		if (align != null && tv != null) {
			tv.setGravity(parseGravity(align));
			result = true;
		}
		return result;
	}

	public void updateImage(String attrName, Drawable dw, String path) {
		// The drawable is stored, the default drawable is painted on the image view whatever type
		// arrived, and then the path is recorded, which may close the loading overlay.
		preUpdateImage(attrName, dw);

		View v = getImgView();
		v.setBackgroundDrawable(defaultDw);

		postUpdateImage(attrName, path);
	}

	public void updateLayoutMOMLAttribute() {
		// A data-bound parent position is saved first. LAYOUT is set only for this pass, so
		// setAttrValue does not store the values applied as run-time values, and the previous
		// flags are restored afterwards.
		XpathManager xpathManager = new XpathManager();
		if (parentDataSourceId != null && parentDataSourcePos != -1) {
			xpathManager.xpathSaveDataSource(getMomlContext().getId(), parentDataSourceId, parentDataSourcePos);
		}
		int prevCallType = getFunctionCallType();
		int newCallType = prevCallType | FUNCTION_CALLTYPE_LAYOUT;
		setFunctionCallType(newCallType);
		setMOMLAttribute();
		setFunctionCallType(prevCallType);
	}

	public void updateLayoutMOMLAttributeForReuse() {
		// With LAYOUT_REUSE set, isUpdateNeedAttr re-applies only attributes holding script, and
		// setDefaultImg releases the previous default image.
		XpathManager xpathManager = new XpathManager();
		if (parentDataSourceId != null && parentDataSourcePos != -1) {
			xpathManager.xpathSaveDataSource(getMomlContext().getId(), parentDataSourceId, parentDataSourcePos);
		}
		int prevCallType = getFunctionCallType();
		int newCallType = prevCallType | FUNCTION_CALLTYPE_LAYOUT_REUSE;
		setFunctionCallType(newCallType);
		setMOMLAttribute();
		setFunctionCallType(prevCallType);
	}

	/**
	 * Returns false here; subclasses may override it.
	 */
	public boolean usePopupEffect() {
		return false;
	}

	/**
	 * Used by applySuperMomlVisibility to reach the superclass method.
	 */
	private void superSetMomlVisibility(String visibleStr) {
		super.setMomlVisibility(visibleStr);
	}
}
