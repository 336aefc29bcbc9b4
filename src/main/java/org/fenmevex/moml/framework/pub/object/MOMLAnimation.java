/*
 * Gives scripts animation calls on layouts. Each call resolves a widget id against the calling
 * script, turns a type and style pair into a numeric effect through LayoutValueResolver, and packs
 * the target, geometry, easing, duration and an onEnd script into an AnimationEffect. That effect
 * is queued on one EffectAnimator, which is created lazily; at creation an AnimationListener for
 * this object is added to the UI manager. Only effect ids 1 to 34 are queued, and others are
 * dropped without error. move and moveIn first change the real layout and then fly in from the old
 * place.
 */
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.core.framework.ContainerResolver;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.EffectAnimator;
import org.fenmevex.moml.core.framework.AnimationEffect;
import org.fenmevex.moml.core.framework.LayoutValueResolver;
import org.fenmevex.moml.core.framework.AnimationListener;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.ScriptObject;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

public class MOMLAnimation extends DeviceBase {
	
	public static final String CLASS_NAME = MOMLAnimation.class.getName();
	
	public static ObjectApiInfo objApiInfo = null;

	/**
	 * Shared by every call on this object; it is null until the first accepted effect, and again
	 * after resetAnimator.
	 */
	private EffectAnimator animator = null;
	public MOMLAnimation(MOMLContext momlContext) {
		super(momlContext);
	}

	/**
	 * The listener is added only when a new animator is created, giving one registration per
	 * animator instance.
	 */
	private void initAnimator() {
		if (animator == null) {
			animator = new EffectAnimator();
			ContainerResolver runtime = getMomlContext().getUIManager();
			runtime.addListener(new AnimationListener(this));
		}
	}

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			// flyIn, flyOut, polyIn and polyOut are registered twice with different argument
			// counts so scripts can reach both Java overloads. flyIn and flyOut take 7 for the
			// scale form or 8 for width and height. polyIn and polyOut take 7 for a named shape or
			// 12 for four corner points.
			objApiInfo = ObjectApiInfo.createObjectApiInfo(	"animation",
															"1.1.2",
															"1.0.2",
															"",
															MOMLAnimation.class.getSuperclass() );
			// flyIn(string id, number xBase, number yBase, number width, number height, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("flyIn", null, true, 7, "1.0.4", "1.0.2", "");
			objApiInfo.registerMethod("flyIn", null, true, 8, "1.0.4", "1.0.2", "1.0.4");

			// flyOut(string id, number xBase,  number yBase,  number width, number height, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("flyOut", null, true, 7, "1.0.4", "1.0.2", "");
			objApiInfo.registerMethod("flyOut", null, true, 8, "1.0.4", "1.0.2", "1.0.4");

			// hide(string id, string style, string ease, number duration, string onEnd)

			objApiInfo.registerMethod("hide", null, true, 5, "1.0.2", "1.0.2", "");

			// move(string id, number xBase, number yBase, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("move", null, true, 6, "1.1.5", "1.1.5", "");
			
			// moveIn(string id, number xBase, number yBase, number width, number height, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("moveIn", null, true, 8, "1.1.5", "1.1.5", "");
			
			// moveOut(string id, number xBase, number yBase, number width, number height, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("moveOut", null, true, 8, "1.1.5", "1.1.5", "");

			// polyIn(string id, number ltx, number lty, number rtx, number rty, number lbx, number lby, number rbx, number rby, string ease, number duration, string onEnd)
			// polyIn(string id, string shape, number xBase,  number yBase, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("polyIn", null, true, 7, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("polyIn", null, true, 12, "1.1.2", "1.1.2", "");
			
			// polyOut(string id, number ltx, number lty, number rtx, number rty, number lbx, number lby, number rbx, number rby, string ease, number duration, string onEnd)
			// polyOut(string id, string shape, number xBase, number yBase, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("polyOut", null, true, 7, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("polyOut", null, true, 12, "1.1.2", "1.1.2", "");
			
			// rotate(string id, number degree, number xPivot, number yPivot, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("rotate", null, true, 7, "1.0.2", "1.0.2", "");
			
			// show(string id, string style, string ease, number duration, string onEnd)
			objApiInfo.registerMethod("show", null, true, 5, "1.0.2", "1.0.2", "");

			// stop(string id)
			objApiInfo.registerMethod("stop", null, true, 1, "1.0.2", "1.0.2", "");
		}
		
		return objApiInfo;
	}

	/**
	 * Queues an already built effect only if it has a target and its id lies in the range 1 to 34;
	 * otherwise the effect is ignored.
	 */
	private void addAnimation(AnimationEffect effect) {
		int effectId = effect.getEffectId();
		if (effect.getTargetId() == null) {
			return;
		}
		if (effectId > 0 && effectId <= 34) {
			initAnimator();
			animator.addEffect(effect);
			return;
		}
	}

	/**
	 * Calls startEffect with mode restart, which every fly, show and hide call here uses.
	 */
	private void startEffectDefault(CallContext scriptLevel, String id, String type,
			String effect, float x, float y, float width, float height,
			String ease, int duration, String onEnd) {
		startEffect(scriptLevel, id, type, effect, x, y, width, height, "restart", ease, duration, onEnd);
	}
	
	private void startEffect(CallContext scriptLevel, String id, String type,
			String effect, float x, float y, float width, float height,
			String mode, String ease, int duration, String onEnd) {
		// The effect id comes from the type and style strings, such as fly with in. A pair that
		// resolves outside 1 to 34 makes the call a no-op.
		int effectId = LayoutValueResolver.resolveEffect(type, effect);
		if (id == null) {
			return;
		}
		
		if (effectId > 0 && effectId <= 34) {
			ContainerResolver momlRt = getMomlContext().getUIManager();
			MOMLUIFrameLayout targetLayout = ContainerResolver.findLayout(scriptLevel, id, false);
			if (targetLayout == null) {
				return;
			}
			// The effect targets the layout's full id rather than the id the script passed, which
			// may be relative to the calling script.
			String targetId = targetLayout.getFullId();
			
			initAnimator();
			
			AnimationEffect effectObj = new AnimationEffect();
			
			// The onEnd script is wrapped together with the calling context; the 0 fills a slot
			// that no fly, show or hide call here uses.
			effectObj.init(targetId, effectId, x, y, width, height, 0, mode, ease, duration, new ScriptObject(scriptLevel, onEnd));
			animator.addEffect(effectObj);
			return;
		}
	}
	
	/**
	 * Moves and resizes the layout, then flies it in from its previous position and size.
	 */
	private void moveLayoutAndFlyIn(CallContext scriptLevel, MOMLUIFrameLayout flayout, float toX, float toY, float width, float height, String ease, int duration, String onEnd) {
		// momlRect holds the layout's base left, top, width and height. They are read before any
		// change so the old place and size can be handed to the fly-in.
		float xBase = flayout.momlRect[0];
		float yBase = flayout.momlRect[1];
		float origBaseWidth = flayout.momlRect[2];
		float origBaseHeight = flayout.momlRect[3];

		ContainerResolver momlRt = getMomlContext().getUIManager();
		
		// Property changes are grouped between beginLayoutUpdate and endLayoutUpdate, and the
		// fly-in starts only after the update ends.
		momlRt.beginLayoutUpdate();
		
		// Only changed properties are written, and offsets are added to the base: for example,
		// base left 100 with toX 50 sets left to 150.
		if(toX != 0) {
			flayout.setMomlLayoutLeft(String.valueOf(xBase + toX));
		}
		if(toY != 0) {
			flayout.setMomlLayoutTop(String.valueOf(yBase + toY));
		}
		if(width != origBaseWidth) {
			flayout.setMomlLayoutWidth((String.valueOf(width)));
		}
		if(height != origBaseHeight) {
			flayout.setMomlLayoutHeight((String.valueOf(height)));
		}
		
		momlRt.endLayoutUpdate();
		
		// Relative from base position
		toX = -toX;
		toY = -toY;
		// The fly-in gets the negated offsets and the old width and height, which describe the old
		// place relative to the new one: with toX 50 it receives xBase -50.
		flyIn(scriptLevel, flayout.getFullId(), toX, toY, origBaseWidth, origBaseHeight, ease, duration, onEnd);
	}
	
	/**
	 * After this, the next accepted effect creates a new animator and registers another listener.
	 */
	public static void resetAnimator(MOMLAnimation instance) {
		instance.animator = null;
	}

	public static EffectAnimator getAnimator(MOMLAnimation instance) {
		return instance.animator;
	}
	/**
	 * Scale form: the scale rides in the width slot with height 0, and the style is ins instead of
	 * in.
	 */
	public void flyIn(CallContext scriptLevel, String id, float xBase, float yBase,
			double scale, String ease, int duration, String onEnd) {
		startEffectDefault(scriptLevel, id, "fly", "ins", xBase, yBase, (float)scale, 0.0f, ease, duration, onEnd);
	}
	
	public void flyIn(CallContext scriptLevel, String id, float xBase, float yBase,
			float width, float height, String ease, int duration, String onEnd) {
		startEffectDefault(scriptLevel, id, "fly", "in", xBase, yBase, width, height, ease, duration, onEnd);
	}

	/**
	 * Scale form of flyOut: the scale takes the width slot with height 0, and the style is outs.
	 */
	public void flyOut(CallContext scriptLevel, String id, float xBase, float yBase,
			double scale, String ease, int duration, String onEnd) {
		startEffectDefault(scriptLevel, id, "fly", "outs", xBase, yBase, (float)scale, 0.0f, ease, duration, onEnd);
	}
	
	public void flyOut(CallContext scriptLevel, String id, float xBase, float yBase,
			float width, float height, String ease, int duration, String onEnd) {
		startEffectDefault(scriptLevel, id, "fly", "out", xBase, yBase, width, height, ease, duration, onEnd);
	}
	
	@Override
	public String getDefaultName() {
		return "animation";
	}
	

	/**
	 * The style becomes the effect name, with all geometry zero.
	 */
	public void hide(CallContext scriptLevel, String id, String style, String ease, int duration, String onEnd) {
		startEffectDefault(scriptLevel, id, "hide", style, 0.0f, 0.0f, 0.0f, 0.0f, ease, duration, onEnd);
	}
	
	public void move(CallContext scriptLevel, String id, float toX, float toY,String ease, int duration, String onEnd){
		ContainerResolver momlRt = getMomlContext().getUIManager();
		
		MOMLUIFrameLayout flayout = ContainerResolver.findLayout(scriptLevel, id, false);
		
		if(flayout != null) {
			// Only relative layouts are moved
			if(!flayout.getRealLayoutType().equals("relative")) {
				return;
			}
			// The current size is passed unchanged, so only the position moves; zero offsets on
			// both axes do nothing.
			if(toX != 0 || toY != 0){
			
				moveLayoutAndFlyIn(scriptLevel, flayout, toX, toY, flayout.momlRect[2], flayout.momlRect[3], ease, duration, onEnd);
			}
		}
	}
	
	public void moveIn(CallContext scriptLevel, String id, float toX, float toY, float width, float height, String ease, int duration, String onEnd){
		ContainerResolver momlRt = getMomlContext().getUIManager();
		
		MOMLUIFrameLayout flayout = ContainerResolver.findLayout(scriptLevel, id, false);
		
		if(flayout != null) {
			// Only relative layouts are moved
			if(!flayout.getRealLayoutType().equals("relative")) {
				return;
			}
			
			// The current size is read so that a call changing neither place nor size can return
			// before touching the layout.
			float origBaseWidth = flayout.momlRect[2];
			float origBaseHeight = flayout.momlRect[3];

			// -- When parameter is same as present value, do nothing
			if((toX == 0) && (toY == 0) && (width == origBaseWidth) && (height == origBaseHeight)) {
				return;
			}
			moveLayoutAndFlyIn(scriptLevel, flayout, toX, toY, width, height, ease, duration, onEnd);
		}
	}

	/**
	 * Flies a relative layout out by the given offsets and size. A generated script then makes it
	 * visible at its base position plus the offsets, at the given size, and finally runs the
	 * caller's onEnd.
	 */
	public void moveOut(CallContext scriptLevel, String id, int xBase, int yBase, int width, int height, String ease, int duration, String onEnd){
		MOMLUIFrameLayout frameLayout = null;
		
		ContainerResolver momlRt = getMomlContext().getUIManager();
		frameLayout = ContainerResolver.findLayout(scriptLevel, id, false);
		
		//relative만
		if(frameLayout != null && frameLayout.getRealLayoutType().equals("relative")){
			float origBaseX = frameLayout.momlRect[0];
			float origBaseY = frameLayout.momlRect[1];
			String onStart = id + ".visible=true;";
			
			// Values are written into script text: id box with base left 100 and xBase 20 adds
			// box.left=120.0; while the integer width gives text such as box.width=300;.
			onStart += id +".left=" + (origBaseX + (float)xBase) + ";";
			onStart += id +".top=" + (origBaseY + (float)yBase) + ";";
			onStart += id +".width=" + width + ";";
			onStart += id +".height=" + height + ";";
			onStart += onEnd;
			// The generated script goes into the onEnd slot, so the layout is placed again only
			// after the fly-out finishes.
			flyOut(scriptLevel, id, xBase, yBase, width, height, ease, duration, onStart);
		}
	}
	
	/**
	 * Corner form: the points ltx through rby go into the effect with shape none. The effect is
	 * queued through addAnimation, which drops it if the resolved id is out of range.
	 */
	public void polyIn(CallContext scriptLevel, String id, int ltx, int lty, int rtx, int rty, int lbx, int lby, int rbx, int rby, String ease, int duration, String onEnd) {
		MOMLUIFrameLayout layout;
		ContainerResolver momlRt = getMomlContext().getUIManager();
		layout = ContainerResolver.findLayout(scriptLevel, id, false);
		if (layout == null) {
			return;
		}
		String fullId = layout.getFullId();
		AnimationEffect effect = new AnimationEffect();
		effect.init(fullId, LayoutValueResolver.resolveEffect("poly", "in"), "none", ltx, lty, rtx, rty, lbx, lby, rbx, rby, ease, duration, new ScriptObject(scriptLevel, onEnd));
		addAnimation(effect);
	}

	/**
	 * Shape form: a named shape and a base offset, with the corner slots zeroed; the style is ins.
	 */
	public void polyIn(CallContext scriptLevel, String id, String shape, int xBase, int yBase, String ease, int duration, String onEnd) {
		MOMLUIFrameLayout layout;
		ContainerResolver momlRt = getMomlContext().getUIManager();
		layout = ContainerResolver.findLayout(scriptLevel, id, false);
		if (layout == null) {
			return;
		}
		String fullId = layout.getFullId();
		AnimationEffect effect = new AnimationEffect();
		effect.init(fullId, LayoutValueResolver.resolveEffect("poly", "ins"), shape, xBase, yBase, 0, 0, 0, 0, 0, 0, ease, duration, new ScriptObject(scriptLevel, onEnd));
		addAnimation(effect);
	}
	
	/**
	 * Corner form of polyOut, built the same way as polyIn but with the out style.
	 */
	public void polyOut(CallContext scriptLevel, String id, int ltx, int lty, int rtx, int rty, int lbx, int lby, int rbx, int rby, String ease, int duration, String onEnd) {
		MOMLUIFrameLayout layout;
		ContainerResolver momlRt = getMomlContext().getUIManager();
		layout = ContainerResolver.findLayout(scriptLevel, id, false);
		if (layout == null) {
			return;
		}
		String fullId = layout.getFullId();
		AnimationEffect effect = new AnimationEffect();
		effect.init(fullId, LayoutValueResolver.resolveEffect("poly", "out"), "none", ltx, lty, rtx, rty, lbx, lby, rbx, rby, ease, duration, new ScriptObject(scriptLevel, onEnd));
		addAnimation(effect);
	}

	/**
	 * Shape form of polyOut, with the corner slots zeroed and the outs style.
	 */
	public void polyOut(CallContext scriptLevel, String id, String shape, int xBase, int yBase, String ease, int duration, String onEnd) {
		MOMLUIFrameLayout layout;
		ContainerResolver momlRt = getMomlContext().getUIManager();
		layout = ContainerResolver.findLayout(scriptLevel, id, false);
		if (layout == null) {
			return;
		}
		String fullId = layout.getFullId();
		AnimationEffect effect = new AnimationEffect();
		effect.init(fullId, LayoutValueResolver.resolveEffect("poly", "outs"), shape, xBase, yBase, 0, 0, 0, 0, 0, 0, ease, duration, new ScriptObject(scriptLevel, onEnd));
		addAnimation(effect);
	}
	
	/**
	 * The rotation resolves with an empty style and passes degree and pivot to the effect.
	 */
	public void rotate(CallContext scriptLevel, String id, int degree, int xPivot, int yPivot, String ease, int duration, String onEnd) {
		MOMLUIFrameLayout layout;
		ContainerResolver momlRt = getMomlContext().getUIManager();
		layout = ContainerResolver.findLayout(scriptLevel, id, false);
		if (layout == null) {
			return;
		}
		String fullId = layout.getFullId();
		AnimationEffect effect = new AnimationEffect();
		effect.init(fullId, LayoutValueResolver.resolveEffect("rotate", ""), degree, xPivot, yPivot, ease, duration, new ScriptObject(scriptLevel, onEnd));
		addAnimation(effect);
	}
	
	/**
	 * Mirrors hide: the style becomes the effect name, with zero geometry.
	 */
	public void show(CallContext scriptLevel, String id, String style, String ease, int duration, String onEnd) {
		startEffectDefault(scriptLevel, id, "show", style, 0.0f, 0.0f, 0.0f, 0.0f, ease, duration, onEnd);
	}
	
	/**
	 * Calls clearAnimation on the layout view itself; this method does not touch the animator.
	 */
	public void stop(CallContext scriptLevel, String id) {
		MOMLUIFrameLayout layout;
		ContainerResolver momlRt = getMomlContext().getUIManager();
		layout = ContainerResolver.findLayout(scriptLevel, id, false);
		if (layout == null) {
			return;
		}
		layout.clearAnimation();
	}


}
