/*
 * Wraps a MOML element in an Android scroll container and exposes its scroll position to scripts.
 * setMOMLAttribute drives setup: it reads the scroll direction, builds a content window holding
 * the element, places that window inside a ScrollView, HorizontalScrollView or TwoDScrollView (or
 * straight into this control when there is no scrolling), then gives the window a layout. The
 * verticalScrollView and horizontalScrollView fields are what the scroll getters, setters and
 * momlScrollTo act on; in two-way mode both point at the same view. Script scroll values are in
 * layout units and are scaled by the parent width and height ratios, and isScrollable and
 * hasScrollableChildAt hit-test nested views for content under a point that can still scroll.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.HashMap;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ScrollRunnable;
import org.fenmevex.moml.core.framework.MOMLScrollView;
import org.fenmevex.moml.core.framework.MOMLHorizontalScrollView;
import org.fenmevex.moml.core.framework.MOMLTwoDScrollView;
import org.fenmevex.moml.core.framework.Edge;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.ui.TwoDScrollView;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIScrollView extends MOMLUIWindow{ 
	/**
	 * Last parsed scrollBarVisible attribute; stays false until setScrollBarVisible receives a
	 * non-null value.
	 */
	private boolean scrollBarVisible;
	/**
	 * 0 means no scrolling, 1 vertical, 2 horizontal, 3 both. It stays 0 when the attribute is
	 * missing or matches none of these, and then no scroll view is built.
	 */
	private int scrollDirection;

	/**
	 * Set once a scroll callback has been queued, so repeated triggers do nothing until
	 * resetScrollListener clears it.
	 */
	private boolean scrollListenerAdded;
	/**
	 * Width,height pair given to the content window in setMOMLAttribute; the scrolled axis is
	 * "auto" so the content can grow past the viewport.
	 */
	private String layoutSize = "auto,auto";
	/**
	 * Both scroll view fields stay null when there is no scrolling; each axis getter then returns
	 * 0 and each setter does nothing.
	 */
	private View verticalScrollView;
	private MOMLUIWindow contentWindow; 
	private View horizontalScrollView;
	private MOMLContext momlContext2;
	/**
	 * Built lazily by getObjectApiInfo and shared by every instance.
	 */
	public static ObjectApiInfo objApiInfo = null;
	
	public MOMLUIScrollView(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {	
	   super(momlContext, superView, uiElement);
	   momlContext2 = momlContext;
	}
	
	public MOMLUIScrollView(MOMLContext momlContext, DocumentNode uiElement) {
		this(momlContext, null, uiElement);
		momlContext2 = momlContext;
	}
	
	/**
	 * Static accessor; in two-way mode it returns the same view as getVerticalScrollView.
	 */
	public static View getHorizontalScrollView(MOMLUIScrollView obj) {
		return obj.horizontalScrollView;
	}
	
	/** 将Scroll Element存到一个Window控件中 **/
	private void createContentWindow() {
		// Only the first call builds the window and its scroll container; later calls skip
		// straight to the wiring below.
		if (contentWindow == null) {
			contentWindow = new MOMLUIWindow(momlContext2);
			if (this.scrollDirection == 1) {
				// Vertical scroll fixes the content width to the control's layout value at index 2
				// and leaves the height auto, so "320" gives "320,auto"; the horizontal case below
				// mirrors this with index 3 as the height.
				layoutSize = this.getLayoutValueStr(2) + ",auto";
				createVerticalScrollView();
			} else if (this.scrollDirection == 2) {
				layoutSize = "auto," + this.getLayoutValueStr(3);
				createHorizontalScrollView();
			} else if (this.scrollDirection == 3) {
				layoutSize = "auto,auto";
				createTwoDScrollView();
			} else {
				// Without scrolling the content window is shown in this control as it is.
				addView(contentWindow);
			}
		}
		// The content window is linked in as a child of this control and given a synthetic WINDOW
		// node that wraps this control's element, carrying its document id and source position.
		contentWindow.superView = this;
		childViews.add(contentWindow);
		contentWindow.uiElement = new DocumentNode();
		contentWindow.uiElement.setName("WINDOW");
		contentWindow.setId(momlContext2.getGeneratedId(uiElement.getName()));  
		contentWindow.setAlign(getAttrValue("align"));
		contentWindow.uiElement.setDocumentId(uiElement.getDocumentId());
		contentWindow.uiElement.setSrcFileInfo(uiElement.getFilePath(), uiElement.getLineNumber(), uiElement.getColumnNumber());
		contentWindow.uiElement.addElement(uiElement);
	}
	
	private void parseScrollDirection(String value) {
		// Any value containing "|" means two-way scrolling, so "vertical|horizontal" maps to 3.
		// No value leaves the direction at 0.
		if (value == null)
			return;
		if (value.contains("|"))
			scrollDirection = 3;
		else if ("vertical".equals(value))
			scrollDirection = 1;
		else if ("horizontal".equals(value))
			scrollDirection = 2;
	}

	/**
	 * Decides by view type whether content is larger than the visible area. A ScrollView 400 px
	 * tall whose child bottom is 600 returns true; a WebView compares content height times scale
	 * with its height, so 300 × 1.5 = 450 > 400 is true. A ListView counts when it is scrolled
	 * past its first item, stops before its final item, or has a visible row that overflows. Any
	 * other view type returns false.
	 */
	private static boolean isScrollable(View scrollView) {

		if (scrollView instanceof ScrollView) {
			ScrollView tmpScrollView = (ScrollView) scrollView;

			int childCount = tmpScrollView.getChildCount();
			int visibleContentLength = scrollView.getHeight();
			int contentLength = 0;

			View test;

			for (int nCount = 0; nCount < childCount; nCount++) {
				test = tmpScrollView.getChildAt(nCount);
				contentLength = test.getBottom();
				if (contentLength > visibleContentLength)
					return true;
			}

		}

		if (scrollView instanceof HorizontalScrollView) {
			HorizontalScrollView tmpScrollView = (HorizontalScrollView) scrollView;

			int childCount = tmpScrollView.getChildCount();
			int visibleContentLength = scrollView.getWidth();
			int contentLength = 0;

			View test;

			for (int nCount = 0; nCount < childCount; nCount++) {
				test = tmpScrollView.getChildAt(nCount);
				contentLength = test.getRight();
				if (contentLength > visibleContentLength)
					return true;
			}

		}

		if (scrollView instanceof TwoDScrollView) {
			TwoDScrollView tmpScrollView = (TwoDScrollView) scrollView;

			int childCount = tmpScrollView.getChildCount();
			int visibleContentHeight = scrollView.getHeight();
			int visibleContentWidth = scrollView.getWidth();
			int contentHeight = 0;
			int contentWidth = 0;
			View test;

			for (int nCount = 0; nCount < childCount; nCount++) {
				test = tmpScrollView.getChildAt(nCount);
				contentHeight = test.getBottom();
				contentWidth = test.getRight();
				if ((contentHeight > visibleContentHeight)
						|| (contentWidth > visibleContentWidth))
					return true;
			}
		}

		if (scrollView instanceof WebView) {
			WebView tmpScrollView = (WebView) scrollView;

			float contentLength = tmpScrollView.getContentHeight();
			float visibleContentLength = scrollView.getHeight();

			if ((contentLength * tmpScrollView.getScale()) > visibleContentLength)
				return true;
		}

		if (scrollView instanceof ListView) {
			ListView tmpListView = (ListView) scrollView;
			if (tmpListView.getFirstVisiblePosition() > 0)
				return true;

			int nLastPos = tmpListView.getLastVisiblePosition();
			// getLastVisiblePosition is negative when no rows are laid out, so that case falls
			// through to the child check.
			if (nLastPos >= 0 && nLastPos < (tmpListView.getCount() - 1))
				return true;

			int childCount = tmpListView.getChildCount();
			int visibleContentLength = scrollView.getHeight();
			int contentLength = 0;

			View test;

			for (int nCount = 0; nCount < childCount; nCount++) {
				test = tmpListView.getChildAt(nCount);
				contentLength = test.getBottom();
				if (contentLength > visibleContentLength)
					return true;
			}
		}

		return false;
	}

	/**
	 * Recursively searches the children under (x, y) for one that can scroll, itself or any
	 * descendant. Coordinates are in the parent's space and are shifted by the child's left and
	 * top before descending: (50, 80) over a child at left 20, top 30 becomes (30, 50) inside it.
	 * The tests are strict, so a point exactly on a child's edge does not count as inside.
	 */
	private boolean hasScrollableChildAt(View parent, float x, float y) {
		if (parent instanceof ViewGroup) {

			ViewGroup pcsParent = (ViewGroup) parent;
			int childCount = pcsParent.getChildCount();

			if (childCount > 0) {

				View child;

				float left;
				float right;
				float top;
				float bottom;

				for (int nIndex = 0; nIndex < childCount; nIndex++) {

					child = pcsParent.getChildAt(nIndex);

					left = child.getLeft();
					top = child.getTop();
					right = child.getRight();
					bottom = child.getBottom();

					if (x > left && x < right && y > top && y < bottom) // 处理scroll window的判断逻辑
					{
						if (isScrollable(child))
							return true;

						if (hasScrollableChildAt(child, (x - left), (y - top)))
							return true;
					}

				}

			}

		}

		return false;
	}
	
	public static boolean hasScrollableChildAtPoint(MOMLUIScrollView obj,View parent, float x, float y) {
		return obj.hasScrollableChildAt(parent, x, y);
	}
	
	public static View getVerticalScrollView(MOMLUIScrollView obj) {
		return obj.verticalScrollView;
	}
	
	private void queueScrollCallback() {
		// The flag is set even when no onScroll script exists, so such a control skips the check
		// until resetScrollListener runs.
		if (this.scrollListenerAdded == false) {
			this.scrollListenerAdded = true;
			String scriptForScrollCallback = getAttrValue("onScroll");
			// The ScrollRunnable is posted on this view's handler about 10 ms later, so it runs on
			// a later pass of the message loop rather than during the current call.
			if (MOMLMisc.isNotEmpty(scriptForScrollCallback))
				getHandler().postDelayed(new ScrollRunnable(this), 10);
		}
	}

	/** 创建垂直ScrollView并放入内容Window **/
	private void createVerticalScrollView() {
		Context context = momlContext2.getMomlView().getContext();
		ScrollView tmpScrollView = new MOMLScrollView(this, context);
		verticalScrollView =tmpScrollView;
		// The scroll view fills this control (-1 is MATCH_PARENT) while the inner LinearLayout
		// wraps its content (-2 is WRAP_CONTENT), which lets the content be larger than the
		// viewport.
		verticalScrollView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		addView(verticalScrollView);
		LinearLayout mView = new LinearLayout(context);
		mView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));

		// A bottom layout padding becomes real bottom padding on the wrapper, scaled by the parent
		// height ratio, so the content scrolls that far past its end; 20 at ratio 1.5 gives 30 px.
		float end = getLayoutPadding(Edge.BOTTOM);
		if (end > 0) {
			mView.setPadding(0, 0, 0, (int) (end * getParentHeightRatio()));
		}

		// contentWindow must already exist, which createContentWindow guarantees before it calls
		// this.
		mView.addView(contentWindow);
		tmpScrollView.addView(mView);
	}
	
	/** 允许再次触发滚动回调 **/
	public static void resetScrollListener(MOMLUIScrollView obj) {
		// Clears the guard so the next triggerScrollListener can queue another callback.
		obj.scrollListenerAdded = false;
	}
	
	/** 获取当前Window **/
	public static MOMLUIWindow getContentWindow(MOMLUIScrollView obj) {
		return obj.contentWindow;
	}
	
	/** 创建水平ScrollView并放入内容Window **/
	private void createHorizontalScrollView() {
		Context context = momlContext2.getMomlView().getContext();
		HorizontalScrollView tmpHScrollView = new MOMLHorizontalScrollView(this, context);
		horizontalScrollView = tmpHScrollView;
		horizontalScrollView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		addView(horizontalScrollView);

		LinearLayout mView = new LinearLayout(context);
		mView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));

		// Same as the vertical case but on the right edge, scaled by the parent width ratio.
		float end = this.getLayoutPadding(Edge.RIGHT);

		if (end > 0) {
			mView.setPadding(0, 0, (int) (end * getParentWidthRatio()), 0);
		}

		mView.addView(contentWindow);
		tmpHScrollView.addView(mView);

	}

	/** 创建双向TwoDScrollView并放入内容Window **/
	private void createTwoDScrollView() {
		Context context = momlContext2.getMomlView().getContext();
		TwoDScrollView tmpTwoDScrollView = new MOMLTwoDScrollView(this,context);
		tmpTwoDScrollView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		addView(tmpTwoDScrollView);
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
		ll.addView(contentWindow);
		tmpTwoDScrollView.addView(ll);
		// Both fields point at the one two-way view, so the vertical and horizontal getters and
		// setters all act on it.
		verticalScrollView = horizontalScrollView = tmpTwoDScrollView;
		float end = this.getLayoutPadding(Edge.RIGHT);
		float bottom = this.getLayoutPadding(Edge.BOTTOM);
		if (end > 0 || bottom > 0) {
			ll.setPadding(0, 0, (int) (end * getParentWidthRatio()), (int) (bottom * getParentHeightRatio()));
		}
	}
	
	/** 触发滚动回调 **/
	public static void triggerScrollListener(MOMLUIScrollView obj) {
		obj.queueScrollCallback();
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		// Built once and cached in the static field; on top of the superclass API it registers the
		// scrollBarVisible property, the two-argument scrollTo method mapped to momlScrollTo, and
		// scrollX and scrollY mapped to the momlScrollX and momlScrollY accessors.
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("WINDOW", "1.0.0",
					"1.0.0", "", MOMLUIScrollView.class.getSuperclass());
			objApiInfo.registerProperty("scrollBarVisible", null, "1.0.0",
					"1.0.0", "");
			objApiInfo.registerMethod("scrollTo", "momlScrollTo", false, 2, "1.1.1",
					"1.1.1", "");
			objApiInfo.registerProperty("scrollX", "momlScrollX", "1.1.5",
					"1.1.5", "");
			objApiInfo.registerProperty("scrollY", "momlScrollY", "1.1.5",
					"1.1.5", ""); 
		}
		return objApiInfo;
	}
	
	public float getMomlScrollX() {
		if (null != horizontalScrollView) {
			float scrollX = horizontalScrollView.getScrollX();
			// Converts pixels back to layout units, the inverse of momlScrollTo: 150 px at width
			// ratio 1.5 reads as 100.
			return ((float) scrollX / (float) getParentWidthRatio());
		}
		return 0;
	}

	public float getMomlScrollY() {
		if (null != verticalScrollView) {
			float scrollY = verticalScrollView.getScrollY();
			return ((float) scrollY / (float) getParentHeightRatio());
		}
		return 0;
	}

	public boolean getScrollBarVisible() {
		return scrollBarVisible;
	}

	public void momlScrollTo(int x, int y) {
		// Scales layout units to pixels, so (100, 40) at ratios 1.5 and 2 becomes (150, 80). In
		// two-way mode both fields are the same view, which then receives the same scrollTo twice.
		x = (int) (x * getParentWidthRatio());
		y = (int) (y * getParentHeightRatio());
		if (null != verticalScrollView) {
			verticalScrollView.scrollTo(x, y);
		}
		if (null != horizontalScrollView) {
			horizontalScrollView.scrollTo(x, y);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {		
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Called during setMOMLAttribute; does nothing here.
	 */
	public void setBackgroundSound() {  
		
	}
	
	@Override
	public void setChildElement(DocumentNode childElement, String childName, int nIndex) {
		// Child elements go to the content window, which holds this control's children;
		// contentWindow must already exist, so this relies on setMOMLAttribute having run.
		contentWindow.setChildElement(childElement, childName, parentDataSourcePos);
	}
	
	/** 执行当前Window的属性赋值及layout赋值动作；如果不存在子Window，动态添加一个子Window **/
	@Override
	protected void setMOMLAttribute() {
		// The direction must be known before createContentWindow picks the scroll view type and the
		// layoutSize.
		parseScrollDirection(getAttrValue("scroll"));
		super.setMOMLAttribute();
		// Must come before setScrollBarVisible, which only affects scroll views that already
		// exist.
		createContentWindow();
		setScrollBarVisible(getAttrValue("scrollBarVisible"));
		setBackgroundSound();
		
		// set layout for window in this scroll
		HashMap<String, String> attrs = new HashMap<String, String>();
		String defaultLayoutType = contentWindow.getRealLayoutType();

		// A relative layout, or an unknown type, takes a position prefix, so "320,auto" becomes
		// "0,0,320,auto"; other layout types take only the size.
		if (defaultLayoutType == null || defaultLayoutType.contains("relative"))
			attrs.put("layout", "0,0," + layoutSize);
		else
			attrs.put("layout", layoutSize);
		contentWindow.setLayoutAttrs(attrs);
		// The content window's own attributes are applied only after its layout has been set.
		contentWindow.setMOMLAttribute();
	}

	public void setMomlScrollX(float px) {
		int x = (int) (px * getParentWidthRatio());
		int y = 0;
		if (null != verticalScrollView) {
			y = verticalScrollView.getScrollY();
		}
		if (null != horizontalScrollView) {
			horizontalScrollView.scrollTo(x, y);
		}
	}

	public void setMomlScrollY(float py) {	
		int x = 0;
		int y = (int) (py * getParentHeightRatio()); 
		if (null != horizontalScrollView) {
			x = horizontalScrollView.getScrollX();
		}
		if (null != verticalScrollView) {
			verticalScrollView.scrollTo(x, y);
		}
	}

	public void setScrollBarVisible(String value) {
		try {
			if (value != null) {  
				// Any value other than "true" (case-insensitive) hides the bars, and fading
				// follows visibility, so hidden bars also stop fading. Two-way views are not
				// changed, and any exception here is swallowed, so the attribute fails silently.
				scrollBarVisible = Boolean.parseBoolean(value); 
				if (this.verticalScrollView != null && !(verticalScrollView instanceof TwoDScrollView)) {
					this.verticalScrollView.setVerticalScrollBarEnabled(scrollBarVisible);
					this.verticalScrollView.setScrollbarFadingEnabled(scrollBarVisible);
				}

				if (this.horizontalScrollView != null && !(verticalScrollView instanceof TwoDScrollView)) {
					this.horizontalScrollView.setHorizontalScrollBarEnabled(scrollBarVisible);
					this.horizontalScrollView.setScrollbarFadingEnabled(scrollBarVisible);
				}
			}
		} catch (Exception e) {
		}
	}

}
