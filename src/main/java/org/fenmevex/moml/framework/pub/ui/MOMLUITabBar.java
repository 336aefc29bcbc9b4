package org.fenmevex.moml.framework.pub.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.UIClickListener;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * Lays out its child tabs side by side and keeps at most one of them selected, either through the
 * defaultTab attribute or through onUIClick.
 */
public class MOMLUITabBar extends BaseControl implements UIClickListener {

	private ArrayList tabs; // MOMLUITab list
	private ImageView defaultImageView;

	public MOMLUITabBar(MOMLContext context, MOMLUIFrameLayout superView,
			DocumentNode uiElement) {
		super(context, superView, uiElement);
	}

	/* UI View creation */
	private void selectDefaultTab(String defaultTab) {
		if (tabs != null) {
			for (int i = 0; i < tabs.size(); i++) {
				if (((MOMLUITab) tabs.get(i)).id.equals(defaultTab))
					((MOMLUITab) tabs.get(i)).setSelected(true);
			}
		}
	}

	private void createTabs(DocumentNode momlElement) {
		int itemSize = momlElement.getItemSize();
		if (itemSize == 0)
			return;// No command to display
		// Tabs are built only when layout values exist; strLayout[2] is the width and strLayout[3]
		// the height, both parsed as integers.
		if (getLayoutValue() == null)
			return;
		String[] strLayout = this.layoutValues;
		tabs = new ArrayList();

		DocumentNode el;

		// tabs share the bar width equally
		int nWidth = Integer.parseInt(strLayout[2]) / itemSize;
		int nHeight = Integer.parseInt(strLayout[3]);

		for (int i = 0; i < itemSize; i++) {
			el = (DocumentNode) momlElement.getItem(i);
			final FrameLayout.LayoutParams tabsParams = new FrameLayout.LayoutParams(nWidth, nHeight);
			tabsParams.gravity = Gravity.TOP | Gravity.LEFT;
			tabsParams.topMargin = 0;
			// Each tab is offset by its index, so with 106 px tabs the third one starts at 212.
			tabsParams.leftMargin = nWidth * i;
			final MOMLUITab popupVew = new MOMLUITab(this.getMomlContext(),
					this, el, this, i);
			// The tab gets its own attributes, with its place in the bar as its layout; they are set
			// before its size, so its images load once it has built its image view.
			HashMap attrs = new HashMap(el.getAttributes());
			attrs.put("layout", (nWidth * i) + ",0," + nWidth + "," + nHeight);
			popupVew.setLayoutAttrs(attrs);
			popupVew.updateLayoutMOMLAttribute();
			popupVew.setLayoutParams(tabsParams);
			popupVew.setTabClickListener(this);
			tabs.add(popupVew);
		}
	}

	/** The child elements are the tabs, which createTabs builds. */
	@Override
	public void setChildElement(DocumentNode element, String parentDataSourceId, int parentDataSourcePos) {
	}

	/* Listener set, handler set */
	public void onUIClick(int index) {
		if (tabs != null) {
			// Selecting by index clears every other tab, which keeps at most one tab selected.
			for (int i = 0; i < tabs.size(); i++) {
				if (i == index) {
					((MOMLUITab) tabs.get(i)).setSelected(true);
				} else {
					((MOMLUITab) tabs.get(i)).setSelected(false);
				}
			}
		}
	}

	@Override
	public void setDefaultImg(final String strSrc) {
		if (strSrc == null)
			return;

		// This view is added before the tabs are created, so it is child 0 and sits behind them at
		// the full size of the bar.
		defaultImageView = new ImageView(this.getWindowContext());
		addView(defaultImageView);

		defaultImageView.setLayoutParams(new FrameLayout.LayoutParams(
				getLayoutParams()));
		defaultImageView.setScaleType(ImageView.ScaleType.FIT_XY);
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
		super.setMOMLAttribute();
		// Tab bar attributes
		String defaultImage = getAttrValue("defaultImg");
		setDefaultImg(defaultImage);

		createTabs(this.uiElement);
		selectDefaultTab(getAttrValue("defaultTab"));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

}
