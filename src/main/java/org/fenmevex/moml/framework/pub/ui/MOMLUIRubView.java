/*
 * Hosts rub areas and one hand item, each a RubArea with its own ImageView child of this window.
 * setChildElement builds them from the element's children: RUBAREA children go into rubAreas and
 * take parent-level event scripts when they have none of their own, and a HAND child replaces the
 * default hand item. Images are requested under the keys "rubImg"+index and "objectImg", and
 * updateImage sends each loaded image back to the matching view. Touches go to a RubTouchListener
 * installed on initial update, and the static accessors at the end expose the private state.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ImageManager;
import org.fenmevex.moml.core.framework.RubTouchListener;
import org.fenmevex.moml.core.framework.RubArea;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIRubView extends MOMLUIWindow {
	public static ObjectApiInfo objApiInfo;
	/**
	 * Holds RubArea objects; list position gives the image key "rubImg"+i, so the order of the
	 * RUBAREA children fixes the keys.
	 */
	private ArrayList rubAreas = new ArrayList();
	/**
	 * Default hand item, used until a HAND child replaces it.
	 */
	private RubArea handItem = new RubArea(this, 10, 10, 10, 10, "#FF0000");
	private long startTime;
	
	public MOMLUIRubView(MOMLContext ctx, MOMLUIFrameLayout parentView, DocumentNode uiElement) {
		super(ctx, parentView, uiElement);
	}

	protected final void onInitialUpdate() {
		super.onInitialUpdate();
		// The touch listener is set only after the base initial update has finished.
		setOnTouchListener(new RubTouchListener(this));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every layout pass, whether or not the bounds changed, updates and restarts each rub
		// area.
		for (int i = 0; i < rubAreas.size(); i++) {
			((RubArea)rubAreas.get(i)).update();
			((RubArea)rubAreas.get(i)).start();
		}
	}

	protected final void requestImageLoading() {
		super.requestImageLoading();
		// These keys must match the ones updateImage checks for.
		for (int i = 0; i < rubAreas.size(); i++) {
			((RubArea)rubAreas.get(i)).loadImage("rubImg" + i);
		}
		handItem.loadImage("objectImg");
	}
	
	public void reset() {
		// Only the rub areas are reset; the hand item is left as it is.
		for (int i = 0; i < rubAreas.size(); i++) {
			((RubArea)rubAreas.get(i)).elapsed = 0;
		}
	}
	
	public void setChildElement(DocumentNode elem, String objCompId, int index){
		// 이벤트 설정
		String onRubScp = elem.getAttrValue("onRub");
		// Window-level scripts, used as fallbacks by children that leave the same event empty.
		String onTouchInScp = elem.getAttrValue("onTouchIn");
		String onTouchOutScp = elem.getAttrValue("onTouchOut");
		
		for (int i = 0; i < elem.getItemSize(); i++) {
			DocumentNode child = (DocumentNode)elem.getItem(i);
			// layout needs at least four comma-separated numbers, as in "10,20,100,50"; fewer
			// values throw ArrayIndexOutOfBoundsException and non-numbers throw
			// NumberFormatException.
			String[] layout = child.getAttrValue("layout").split(",");
			
			RubArea rubArea = new RubArea(this, Float.parseFloat(layout[0]), Float.parseFloat(layout[1]), Float.parseFloat(layout[2]), Float.parseFloat(layout[3]), child.getAttrValue("defaultImg"));
			
			String strTimeout = child.getAttrValue("duration");
			// An empty duration defaults to 1000.
			if (MOMLMisc.isNotEmpty(strTimeout))
				rubArea.duration = Float.parseFloat(strTimeout);
			else
				rubArea.duration = 1000;

			// Every child gets an ImageView added, even one named neither RUBAREA nor HAND.
			RubArea.setView(rubArea, new ImageView(getContext()));
			addView(RubArea.getView(rubArea));
			if (child.getName().equals("RUBAREA")) {
				rubAreas.add(rubArea);

				rubArea.onRub = child.getAttrValue("onRub");
				if (!MOMLMisc.isNotEmpty(rubArea.onRub)) rubArea.onRub = onRubScp;
				rubArea.onTouchIn = child.getAttrValue("onTouchIn");
				if (!MOMLMisc.isNotEmpty(rubArea.onTouchIn)) rubArea.onTouchIn = onTouchInScp;
				rubArea.onTouchOut = child.getAttrValue("onTouchOut");
				if (!MOMLMisc.isNotEmpty(rubArea.onTouchOut)) rubArea.onTouchOut = onTouchOutScp;
			}
			else if (child.getName().equals("HAND")) {
				// With several HAND children the last one wins; its view starts hidden.
				handItem = rubArea;
				float x = rubArea.x;
				float y = rubArea.y;
				RubArea.getView(rubArea).setVisibility(View.INVISIBLE);
			}
		}

		// Areas start only after all children are built.
		for (int i = 0; i < rubAreas.size(); i++) {
			((RubArea)rubAreas.get(i)).start();
		}
		
		handItem.start();
	}
	
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
	}

	public void showHand() {
		if (handItem != null) {
			handItem.start();
			handItem.update();
		}
	}
	
	/** UI요소에 이미지를 업데이트한다.
	 * @param imgKey 이미지 키값
	 * @param imgDrawable 업데이트할 이미지 드로어블 객체
	 * @param p_imgName 이미지 파일경로 */
	public void updateImage(String imgKey, Drawable imgDrawable, String p_imgName) {
		super.updateImage(imgKey, imgDrawable, p_imgName);
		// Each rub area's key is compared against imgKey, and the hand image is matched separately
		// after the loop.
		for (int i = 0; i < rubAreas.size(); i++) {
			if (imgKey.equals("rubImg" + i)) {
				RubArea.getView((RubArea)rubAreas.get(i)).setBackgroundDrawable(imgDrawable);
			}
		}
		if (imgKey.equals("objectImg")) {
			RubArea.getView(handItem).setBackgroundDrawable(imgDrawable);
		}
	}

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(
					"RUBVIEW",
					"1.1.0",
					"1.1.0",
					"",
					MOMLUIRubView.class.getSuperclass()
				);
			objApiInfo.registerMethod("reset", null,
					0, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("showHand", null,
					0, "1.1.0", "1.1.0", "");
		}
		return objApiInfo;
	}

	/**
	 * These static accessors give code outside this class, in other packages, access to the
	 * private fields.
	 */
	public static ImageManager getImgCache(MOMLUIRubView view) {
		return view.imgCache;
	}

	public static void setStartTime(MOMLUIRubView view, long startTime) {
		view.startTime = startTime;
	}

	public static ArrayList getRubAreas(MOMLUIRubView view) {
		return view.rubAreas;
	}

	public static long getStartTime(MOMLUIRubView view) {
		return view.startTime;
	}

	public static RubArea getHandItem(MOMLUIRubView view) {
		return view.handItem;
	}
}
