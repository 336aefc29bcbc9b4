/*
 * Shows two images in one control and flips between them with a Y-axis rotation. setMOMLAttribute
 * builds a front and a back ImageView, both filling the control with the back one hidden. It also
 * parses the four angles and the duration, falling back to defaults. Image paths are resolved
 * against the element's relative path and loaded through imgCache; loaded drawables come back
 * through updateImage and are matched to a view by path. applyRotation starts the front half of
 * the flip with a FlipAnimationListener, while static accessors expose the views, back angles,
 * pivot and duration to other classes.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.FlipAnimationListener;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIFlipImage extends BaseControl {
	/**
	 * One listener instance, bound to this control, is shared by every rotation that applyRotation
	 * starts.
	 */
	private Animation.AnimationListener animationListener = new FlipAnimationListener(
			this);

	/**
	 * Animation length in milliseconds; 150 when the attribute is missing or is not an integer.
	 */
	private int duration;
	private ImageView frontImageView;
	private ImageView backImageView;
	/**
	 * Centre of the rotation, recomputed from the current size each time applyRotation runs.
	 */
	private float pivotX, pivotY;
	/**
	 * Angles in degrees; the defaults are 0 to 90 for the front and 270 to 360 for the back.
	 */
	private float frontStartAngle, frontEndAngle, backStartAngle, backEndAngle;
	/**
	 * Resolved paths, also used in updateImage to tell which view a loaded image belongs to.
	 */
	private String frontPath;
	private String backPath;

	public MOMLUIFlipImage(MOMLContext momlContext,
	        MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
	}

	/**
	 * Always zero, matching the zero depth that applyRotation passes for the front half.
	 */
	public static float getFlipDepthZ() {
		return 0.0f;
	}

	public static ImageView getFrontImageView(MOMLUIFlipImage image) {
		return image.frontImageView;
	}

	public static ImageView getBackImageView(MOMLUIFlipImage image) {
		return image.backImageView;
	}

	public static float getBackStartAngle(MOMLUIFlipImage image) {
		return image.backStartAngle;
	}

	public static float getBackEndAngle(MOMLUIFlipImage image) {
		return image.backEndAngle;
	}

	public static float getFlipPivotX(MOMLUIFlipImage image) {
		return image.pivotX;
	}

	public static float getFlipPivotY(MOMLUIFlipImage image) {
		return image.pivotY;
	}

	public static int getFlipDuration(MOMLUIFlipImage image) {
		return image.duration;
	}

	public static ObjectApiInfo objApiInfo;

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo
			        .createObjectApiInfo(
			                "FLIPIMAGE",
			                "1.0.0.dev", "1.0.0", "", MOMLUIFlipImage.class.getSuperclass()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			objApiInfo.registerMethod("applyRotation", null, 0, "1.0.0.dev",
			        "1.0.0", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			objApiInfo.registerMethod("setFrontImg", null, 1, "1.0.0.dev",
			        "1.0.0", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			objApiInfo.registerMethod("setBackImg", null, 1, "1.0.0.dev",
			        "1.0.0", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			objApiInfo.registerMethod("setState", null, 1, "1.0.0.dev",
			        "1.0.0", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		return objApiInfo;
	}

	public void applyRotation() {
		// The pivot is the control's centre, so a 200 by 100 control gives a pivot of 100, 50.
		// With a depth of 0 the reverse flag adds no Z translation, so only the Y rotation shows.
		// By default it runs from 0 to 90 degrees, where the front image is edge-on.
		pivotX = (float) (this.getWidth()) / 2f;
		pivotY = (float) (this.getHeight()) / 2f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final MOMLUIFlipAnimation rotation = new MOMLUIFlipAnimation(
		        frontStartAngle, frontEndAngle, pivotX, pivotY, 0.0f, true);
		rotation.setDuration(duration);
		rotation.setAnimationListener(animationListener);
		startAnimation(rotation);
	}

	@Override
    protected final String getDefaultAttrValue(String attrKey) {
		return null;
	}

	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();

		// Empty paths, which setMOMLAttribute substitutes for missing ones, are skipped; images
		// load at the control's current width and height.
		if (frontPath != null && !frontPath.equals("")) {
			imgCache.loadImage(getMomlContext(), frontPath, "frontPath",
			        this.getWidth(), this.getHeight(), "SHOW");
		}

		if (backPath != null && !backPath.equals("")) {
			imgCache.loadImage(getMomlContext(), backPath,
			        "backPath", this.getWidth(), this.getHeight(), "SHOW");
		}
	}

	public void setBackImg(String newPath) {
		// The path is stored before loading so that updateImage can recognise the result. Unlike
		// the attribute path, this loads right away instead of waiting for onInitialUpdate.
		backPath = MOMLMisc.combinePath(super.uiElement
				.getRelativePath(), newPath);
		imgCache.loadImage(getMomlContext(), backPath,
		        "backPath", this.getWidth(), this.getHeight(), "SHOW");
	}

	public void setFrontImg(String newPath) {
		frontPath = MOMLMisc.combinePath(super.uiElement
				.getRelativePath(), newPath);
		imgCache.loadImage(getMomlContext(), frontPath,
		        "frontPath", this.getWidth(), this.getHeight(), "SHOW");
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();

		setTouchListener(this);

		// combinePath may yield null, which is replaced by an empty string below so that the later
		// equals checks and the skip in onInitialUpdate work.
		frontPath = MOMLMisc.combinePath(super.uiElement
				.getRelativePath(), getAttrValue("frontImg")); //$NON-NLS-1$
		backPath = MOMLMisc.combinePath(super.uiElement
				.getRelativePath(), getAttrValue("backImg")); //$NON-NLS-1$

		if (frontPath == null) {
			frontPath = "";
		}
		if (backPath == null) {
			backPath = "";
		}

		frontImageView = new ImageView(getWindowContext());
		backImageView = new ImageView(getWindowContext());
		// One LayoutParams object makes both views fill the control. The back view starts GONE, so
		// only the front shows, and the front view is added first.
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT,
		        ViewGroup.LayoutParams.FILL_PARENT);
		frontImageView.setLayoutParams(lp);
		backImageView.setLayoutParams(lp);
		backImageView.setVisibility(View.GONE);
		addView(frontImageView);
		addView(backImageView);

		String frontStartAngleStr = getAttrValue("frontStartAngle"); //$NON-NLS-1$
		String frontEndAngleStr = getAttrValue("frontEndAngle"); //$NON-NLS-1$
		String backStartAngleStr = getAttrValue("backStartAngle"); //$NON-NLS-1$
		String backEndAngleStr = getAttrValue("backEndAngle"); //$NON-NLS-1$

		// All four angles share one try block, so if any value fails to parse, all four are reset
		// to their defaults, including ones already parsed. For example, a frontStartAngle of 30
		// with a backEndAngle of "x" ends as 0, 90, 270 and 360.
		try {
			if (frontStartAngleStr != null) {
				frontStartAngle = Float.parseFloat(frontStartAngleStr);
			} else {
				frontStartAngle = 0f;
			}
			if (frontEndAngleStr != null) {
				frontEndAngle = Float.parseFloat(frontEndAngleStr);
			} else {
				frontEndAngle = 90f;
			}
			if (backStartAngleStr != null) {
				backStartAngle = Float.parseFloat(backStartAngleStr);
			} else {
				backStartAngle = 270.0f;
			}
			if (backEndAngleStr != null) {
				backEndAngle = Float.parseFloat(backEndAngleStr);
			} else {
				backEndAngle = 360.0f;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			frontStartAngle = 0f;
			frontEndAngle = 90f;
			backStartAngle = 270.0f;
			backEndAngle = 360.0f;
		}

		String durationString = getAttrValue("duration"); //$NON-NLS-1$

		try {
			if (durationString != null) {
				duration = Integer.parseInt(durationString);
			} else {
				duration = 150;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			duration = 150;
		}
	}

	public void setState(String s) {
		// Only "back" and "front" change visibility and are recorded as the state attribute; any
		// other value, including null, is ignored. The image views must already exist, so
		// setMOMLAttribute has to have run.
		if ("back".equals(s)) {
			frontImageView.setVisibility(View.GONE);
			backImageView.setVisibility(View.VISIBLE);
			super.setAttrValue("state", s);
		} else if ("front".equals(s)) {
			frontImageView.setVisibility(View.VISIBLE);
			backImageView.setVisibility(View.GONE);
			super.setAttrValue("state", s);
		}
	}

	@Override
	public void updateImage(String aPropertyKey, Drawable d, String aPath) {
		super.updateImage(aPropertyKey, d, aPath);
		// After the base update, the base image view gets defaultDw as its background. The
		// drawable then goes to whichever view's path equals aPath, and to both views if the two
		// paths are the same.
		getImgView().setBackgroundDrawable(defaultDw);
		
		if (aPath.equals(frontPath)) {
			frontImageView.setBackgroundDrawable(d);
		}
		
		if (aPath.equals(backPath)) {
			backImageView.setBackgroundDrawable(d);
		}
	}

}
