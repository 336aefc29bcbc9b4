/*
 * Plays a sequence of images in an ImageView, each frame held for its own duration.
 * onInitialUpdate builds the frame list either from a numbered src pattern with first and last, or
 * from child ITEM nodes. Frame images arrive from the image cache through updateImage, which
 * re-posts to the creating thread when called from another. nextFrame loads a frame and
 * scheduleNextFrame posts a FrameAdvanceTask after that frame's duration, and no second task is
 * posted while framePending is set. Visibility changes either reload the current frame and resume,
 * or pass the hide state to the cache for every frame.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

import org.fenmevex.moml.core.framework.ButtonStateFactory;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.FrameAdvanceTask;
import org.fenmevex.moml.core.framework.ImageUpdateTask;
import org.fenmevex.moml.core.framework.AnimationFrame;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

/*
 * MOMLUIFrame animation object class.
 * 
 */
public class MOMLUIFrameAnimation extends BaseControl {
	public static ObjectApiInfo objApiInfo;
	
	/**
	 * running is true while playback is active. framePending is set when an advance task is posted
	 * and is cleared only through clearFramePending.
	 */
	private boolean running, framePending = false;
	private int frameCount = 0;
	/**
	 * -1 means no frame is selected. animationStop and the end of a non-repeating run both reset
	 * it to this value.
	 */
	private int currentFrame = -1;
	/**
	 * Holds AnimationFrame entries, and an entry's index is the N in the "frameAnimation_N" image
	 * cache key.
	 */
	private ArrayList frames;

	private boolean hidden;
	private boolean removed;
	
	private ImageView imageView;
	
	public static final String IMG_CACHE_SHOW = "SHOW";
	public static final String IMG_CACHE_HIDE = "HIDE";
	
	/**
	 * updateImage compares the calling thread against this id, recorded at construction.
	 */
	private long uiThreadId;
	/**
	 * A Handler created without arguments binds to the constructing thread's Looper, so tasks
	 * posted here run on that thread.
	 */
	private Handler handler = new Handler();
		
	public MOMLUIFrameAnimation(MOMLContext momlContext, MOMLUIFrameLayout superView,
			DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
		uiThreadId = Thread.currentThread().getId();		
		imageView = new ImageView(getContext());
		this.addView(imageView);
		frames = new ArrayList();
	}

	@Override
	public void updateImage(String propName, Drawable drawable, String url) {
		// Calls from any other thread are wrapped in an ImageUpdateTask and posted, so applyImage
		// always runs on the thread that built the control.
		if (Thread.currentThread().getId() != uiThreadId) {
			handler.post(new ImageUpdateTask(this).prepare(propName, drawable, url));
			return;
		}
		applyImage(propName, drawable, url);
	}

	private void applyImage(String propName, Drawable drawable, String url) {
		super.preUpdateImage(propName, drawable);
		
		// "frameAnimation_3" yields 3, while any other property name yields -1 and skips the frame
		// update.
		int index = parseFrameIndex(propName);
		
		if (index != -1) {
			AnimationFrame frame = ((AnimationFrame)frames.get(index));
			frame.drawable = drawable;
			// The frame on screen has just received its image, so its duration timer starts now.
			// scheduleNextFrame does nothing if an advance is already pending.
			if (currentFrame == index && running) {
				scheduleNextFrame();
			}
		}
		
		// A pressedImg change also redraws, so setFrameDrawable rebuilds the pressed-state
		// drawable around the current frame.
		if (currentFrame >= 0 && (currentFrame == index || propName.equals("pressedImg"))) {
			setFrameDrawable(((AnimationFrame)frames.get(currentFrame)).drawable);
		}
		
		super.postUpdateImage(propName, url);
	}
	
	/**
	 * A non-numeric suffix such as "frameAnimation_x" is caught and yields -1.
	 */
	private static int parseFrameIndex(String propName) {
		if (propName.startsWith("frameAnimation_")) {
			try {
				return Integer.parseInt(propName.substring("frameAnimation_".length()));
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}
	
	private void reloadCurrentFrame() {		
		if (removed) {
			return;
		}
		
		if (currentFrame >= 0) {
			AnimationFrame frame = (AnimationFrame) frames.get(currentFrame);
			// The image is requested again at the layout size in SHOW state and comes back through
			// updateImage.
			imgCache.loadImage(this.getMomlContext(),
				frame.path,
				"frameAnimation_" + currentFrame,
				this.getLayoutParams().width, this.getLayoutParams().height,
				IMG_CACHE_SHOW
			);
		}		
	}

	private void applyImageCacheState(String type) {
		if (type.equals(IMG_CACHE_SHOW)) {
			hidden = false;
			reloadCurrentFrame();
			if (running) {
				scheduleNextFrame();
			}
		} else {
			hidden = true;
			// Passes the hide type to the cache under every frame's key, not only the current one.
			for (int i = 0; i < frameCount; i++) {
				AnimationFrame frame = (AnimationFrame) frames.get(i);
				imgCache.applyImage(frame.path, "frameAnimation_" + i, type);
			}
		}
	}
	
	private void scheduleNextFrame() {
		// Nothing is scheduled while hidden or removed. The SHOW branch of applyImageCacheState
		// reschedules once the control is shown again.
		if (removed || hidden) {
			return;
		}
		if (framePending) {
			return;
		}

		if (currentFrame >= 0 && frameCount > currentFrame) {
			AnimationFrame frame = (AnimationFrame) frames.get(currentFrame);
			// The delay is the current frame's duration in milliseconds. framePending blocks
			// duplicate posts until the task clears it.
			new Handler().postDelayed(new FrameAdvanceTask(this), frame.duration);
			framePending = true;
		}
	}
	
	/**
	 * Built once and cached statically. It maps the script methods start and stop to
	 * animationStart and animationStop, and declares the autoStart and repeat properties.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("FRAMEANIMATION", "1.1.2", "1.0.5", "",
					MOMLUIFrameAnimation.class.getSuperclass());
			
			objApiInfo.registerMethod("start", "animationStart", 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("stop", "animationStop", 0, "1.0.5", "1.0.5", "");

			objApiInfo.registerProperty("autoStart", null, "1.1.2", "1.1.2", "");
			objApiInfo.registerProperty("repeat", null, "1.1.2", "1.1.2", "");
		}
		
		return objApiInfo;
	}
	
	@Override
	protected final String getDefaultAttrValue(String attrName) {
		// With no autoStart attribute the animation plays on its own.
		if (attrName.equals("autoStart")) {
			return "true";
		}
		return super.getDefaultAttrValue(attrName);
	}
	
	/**
	 * When stopped, currentFrame is -1, so nextFrame picks frame 0. With zero frames the
	 * end-of-sequence check runs at once and, without repeat, stops again.
	 */
	public void animationStart() { 
		if (!running) {
			running = true;
			nextFrame();
		}
	}
	
	public void animationStop() {
		running = false;
		currentFrame = -1;
	}
	
	/**
	 * An index out of range or equal to the current one is ignored. currentFrame is set before the
	 * image arrives, so applyImage can match the delivered frame against it.
	 */
	public void loadFrame(int frame) {
		if (removed) {
			return;
		}		
		if (frame >= 0 && frame < frameCount && currentFrame != frame) {
			currentFrame = frame;
			AnimationFrame frameInfo = (AnimationFrame) frames.get(frame);
			// Without a cached drawable the image is loaded asynchronously and shown later by
			// applyImage. Otherwise it is shown at once.
			if (frameInfo.drawable == null) {
				imgCache.loadImage(this.getMomlContext(),
					frameInfo.path,
					"frameAnimation_" + frame,
					this.getLayoutParams().width, this.getLayoutParams().height,
					IMG_CACHE_SHOW
				);
			} else {
				setFrameDrawable(frameInfo.drawable);
			}
		}
	}
	
	/**
	 * With 3 frames and currentFrame 2, the end check hits: repeat "true" leaves nextIndex at 0
	 * and wraps, while an empty or "false" repeat stops and resets to -1.
	 */
	public void nextFrame() {
		int nextIndex = 0;
		if (this.currentFrame + 1 >= this.frameCount) {
			String repeat = getAttrValue("repeat");
			
			if (!MOMLMisc.hasText(repeat) ||
				repeat.equals("false")) {
				this.currentFrame = -1;
				this.running = false;
			}
		} else {
			nextIndex = this.currentFrame + 1;
		}
		
		if (this.running ) {
			loadFrame(nextIndex);
			scheduleNextFrame();
		}
	}
	
	public static void applyImage(
		MOMLUIFrameAnimation instance, String propName,
		Drawable drawable, String url
	) {
		instance.applyImage(propName, drawable, url);
	}
	
	public static boolean isFramePending(MOMLUIFrameAnimation instance) {
		return instance.framePending;
	}
	
	public static void clearFramePending(MOMLUIFrameAnimation instance) {
		instance.framePending = false;
	}

	public static boolean isHidden(MOMLUIFrameAnimation instance) {
		return instance.hidden;
	}
	
	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();
	
		// This first value is overwritten by the size of the built list once frames are collected.
		frameCount = uiElement.getItemSize();

		String srcPattern;
		String src;
		String duration;
		duration = getAttrValue("duration");		
		// A non-positive duration falls back to 100 ms, and this default also covers ITEM frames
		// that lack their own duration.
		int nDefDuration = MOMLMisc.toInt(duration);
		if (nDefDuration <= 0) {
			nDefDuration = 100;
		}

		srcPattern = getAttrValue("src");		
		if (MOMLMisc.hasText(srcPattern)) {
			int nBeginNo =  MOMLMisc.toInt(getAttrValue("first"));
			int nEndNo =  MOMLMisc.toInt(getAttrValue("last"));
			// For src "img%d.png" with first 1 and last 3, the pattern is resolved against the
			// relative path and formatted three times, giving three frames with the default
			// duration.
			if (nEndNo - nBeginNo >= 0) {
				String mediaUrl = uiElement.getRelativePath();
				for (int i = nBeginNo; i <= nEndNo; ++i) {
					src = String.format(Locale.US, MOMLMisc.resolvePath(mediaUrl, srcPattern), i);
					if (src != null && !src.equals("")) {
						AnimationFrame frameInfo = new AnimationFrame();
						frameInfo.path = src;
						frameInfo.duration = nDefDuration;
						frames.add(frameInfo);
					}
				}
			}
		}
		// ITEM children are used only when the pattern produced no frames.
		if (frames.size() == 0) {
			for (int i = 0; i < uiElement.getItemSize(); i++) {
				DocumentNode item = (DocumentNode) uiElement.getItem(i);
				if (MOMLMisc.textEquals(item.getName(), "ITEM")) {
					src = MOMLMisc.resolvePath(uiElement.getRelativePath(),
							item.getAttrValue("src")
					);
					if (src != null && !src.equals("")) {
						AnimationFrame frameInfo = new AnimationFrame();

						frameInfo.path = src;
						frameInfo.duration = MOMLMisc.toInt(item.getAttrValue("duration"));
						if (frameInfo.duration <= 0) {
							frameInfo.duration = nDefDuration;
						}
						frames.add(frameInfo);
					}
				}
			}
		}
		
		frameCount = frames.size();

		String visible = getAttrValue("visible");
		// A visible attribute other than "visible" only marks frame 0 as running without loading
		// it. Showing the control later reloads that frame and starts the timer.
		if (visible != null && !visible.equals("visible")) {
			String autoStart = getAttrValue("autoStart");
			if (autoStart == null || autoStart.equals("true")) {
				this.running = true;
				currentFrame = 0;
			}
		} else {
			String autoStart = getAttrValue("autoStart");
			// An explicit autoStart other than "true" still shows the first frame, just without
			// playing.
			if (autoStart != null && !autoStart.equals("true")) {
				loadFrame(0);
			} else {
				animationStart();
			}
		}

		// Left hidden when the control is not visible, so scheduling stays off until a SHOW state
		// arrives.
		if (!MOMLMisc.isControlVisible(this)) {
			this.hidden = true;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}


	@Override
	protected final void preVisibility(BaseControl instance,
			int visibilityTop, int visibilitySuper, int visibilitySelf) {
		super.preVisibility(instance, visibilityTop, visibilitySuper, visibilitySelf);
		
		if (!isInitialUpdated) {
			// Do nothing if initialize is not finished.
			return;
		}
		// The frames count as shown only when the top, parent and own visibility are all VISIBLE.
		if (visibilityTop == View.VISIBLE && visibilitySuper == View.VISIBLE && visibilitySelf == View.VISIBLE) {
			applyImageCacheState(IMG_CACHE_SHOW);
		} else {
			applyImageCacheState(IMG_CACHE_HIDE);
		}
	}

	@Override
	public void remove() {
		// Set before super.remove() so later reloads and scheduling return early.
		removed = true;
		super.remove();
	}
	
	public void setFrameDrawable(Drawable dw) {
		String pressedImgFilepath = getAttrValue("pressedImg");
		// Frames are wrapped in a state drawable only when a pressedImg attribute is set and its
		// drawable has loaded.
		if (pressedImgFilepath == null || pressedImgFilepath.equals("")) {
			// Do nothing.
		} else if (pressedDw != null) {
			dw = ButtonStateFactory.createStateDrawable(dw, pressedDw);
		}
		this.imageView.setBackgroundDrawable(null);
		this.imageView.setBackgroundDrawable(dw);
	}
	
	@Override
	public void setChildElement(DocumentNode childNode, String dataSourceId,
			int dataSourcePos) {
		// do nothing.
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		parseLayoutAttrScript("autoStart");
		parseLayoutAttrScript("repeat");
		parseLayoutAttrScript("duration");
		parseLayoutAttrScript("src");
		parseLayoutAttrScript("first");
		parseLayoutAttrScript("last");
		// The touch listener goes on the ImageView because it fills the control.
		setTouchListener(imageView);
	}
	
	@Override
	public void setMomlVisibility(String value) {
		super.setMomlVisibility(value);
		// Only "visible" and "invisible" change the cache state, and other values leave it as it
		// was.
		if (value != null) {
			String visibility = getMomlVisibility();
			if (visibility.equals("invisible")) {
				applyImageCacheState(IMG_CACHE_HIDE);
			} else if (visibility.equals("visible")) {
				applyImageCacheState(IMG_CACHE_SHOW);
			}
		}
	}

	@Override
	public float getMOMLAutoSize(int momlsize) {
		float size = super.getMOMLAutoSize(momlsize);
		
		// For momlsize 2 and 3 the base result is replaced by the measured width and height of the
		// image view.
		if (momlsize == 2) {
			size = getImgView().getMeasuredWidth();
		} else if (momlsize == 3) {
			size = getImgView().getMeasuredHeight();
		}
		
		return size;
	}
}
