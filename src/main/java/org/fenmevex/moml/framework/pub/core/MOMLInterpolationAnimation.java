/*
 * Animates a view tree from the layout params it had before a change to the ones it has now.
 * setOldValues snapshots the params of visible views; initAnimation then takes the visible leaves
 * as layer 0 and climbs upward, adding parent-level sibling groups as new layers while the counted
 * views stay under ANI_MAX. It then drops any view whose ancestor already sits in a layer and
 * builds one LayoutAnimator per view that has both snapshots, recursing into children. The
 * required order is setOldValues before the layout change, then initAnimation, then
 * startAnimation.
 */
package org.fenmevex.moml.framework.pub.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.fenmevex.moml.core.framework.LayoutAnimator;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

public class MOMLInterpolationAnimation {
	public static final int ANIDURATION = 1000;
	public static final int ANI_MAX = 30;

	/**
	 * Created by initAnimation, which must run before getAniCount or startAnimation.
	 */
	private ArrayList animations;
	/**
	 * Maps each view to a copy of its params taken by setOldValues.
	 */
	private HashMap oldLayoutParams = new HashMap();
	/**
	 * Running total of leaves plus counted subtree sizes; once it reaches ANI_MAX, no further
	 * layers are added.
	 */
	private int leafCount = 0;
	/**
	 * A list of view lists: index 0 holds the leaves, and each higher index reaches one level
	 * further up.
	 */
	private ArrayList layers = new ArrayList();
	private Animation.AnimationListener listener;

	private void animateLayers() {
		// Walks from the top layer down; createAnimation then covers every descendant of each
		// remaining view.
		for (int i = layers.size() - 1; i >= 0; i--) {
			ArrayList players = (ArrayList) layers.get(i);
			Iterator it = players.iterator();
			while(it.hasNext()) {
				MOMLUIFrameLayout view = (MOMLUIFrameLayout) it.next();
				createAnimation(view, false);
			}	
		}
	}
	
	/**
	 * Builds layer layerIndex+1 from layerIndex by adding the children of each view's grandparent,
	 * that is, the parent and its siblings, once per distinct parent. Views whose parent has no
	 * superView add nothing, and a view with no superView ends the build.
	 */
	private void buildLayer(int layerIndex)
	{	
		ArrayList layer = (ArrayList) layers.get(layerIndex);
		ArrayList nextLayer = new ArrayList();
		
		for(int i = layer.size() - 1; i >= 0; i--) {
			MOMLUIFrameLayout view = (MOMLUIFrameLayout) layer.get(i);
			if (view.superView == null)
				return;

			boolean add = true;
			for (int j = 0; j < nextLayer.size(); j++) {
				MOMLUIFrameLayout parent = (MOMLUIFrameLayout) nextLayer.get(j);
				if (parent.equals(view.superView)) {
					add = false;
					break;
				}
			}

			if (add && view.superView.superView != null) {
				MOMLUIFrameLayout superView = view.superView;
				// Adds the parent's sibling count plus all their descendants; for two siblings
				// with three children each the sum is 2 + 6 = 8. The total grows even when that
				// sum then blocks the additions below.
				leafCount += countSiblingTree(superView);
				if (leafCount < ANI_MAX) {
					List siblings = superView.superView.childViews;
					Iterator it = siblings.iterator();
					while(it.hasNext()) {
						nextLayer.add(it.next());
					}				
				}
			}
		}

		if(nextLayer.size() > 0) {
			layers.add(nextLayer);
		}

		if (leafCount < ANI_MAX && nextLayer.size() > 0) {
			buildLayer(layerIndex + 1);
		}
	}

	private void buildLeafLayer(MOMLUIFrameLayout root) {
		ArrayList leafLayer = new ArrayList();
		collectLeaves(root, leafLayer);
		layers.add(leafLayer);	
	}

	/**
	 * Removes every descendant of the view from layers 0 through layerIndex, so a subtree is
	 * animated only through its topmost recorded view.
	 */
	private void removeFromLayers(MOMLUIFrameLayout view, int layerIndex) {
		int count = view.childViews.size();
		
		for (int i = 0; i < count; i++) {
			MOMLUIFrameLayout child = (MOMLUIFrameLayout)view.childViews.get(i);
			for(int j = layerIndex; j >= 0; j--) {
				ArrayList layer = (ArrayList) layers.get(j);
				layer.remove(child);
			}
			
			removeFromLayers(child, layerIndex);
		}
	}

	private void collectLeaves(MOMLUIFrameLayout view, ArrayList leafLayer) {
		// Hidden or gone subtrees contribute no leaves.
		if (view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE) {
			return;
		}
		
		int count = view.childViews.size();
		if (count == 0) {
			leafCount++;
			leafLayer.add(view);
 		}

		for(int i = 0; i < count; i++) {
			collectLeaves((MOMLUIFrameLayout) view.childViews.get(i), leafLayer);
		}
	}

	/**
	 * Children are visited with firstInLayer true, so their values are read against their parent's
	 * old/new scale. A view without a snapshot gets no animator, but its children are still
	 * visited.
	 */
	private void createAnimation(MOMLUIFrameLayout view, boolean firstInLayer) {
		LayoutAnimator scale = null;

		ViewGroup.LayoutParams prevLayoutParam = (ViewGroup.LayoutParams) oldLayoutParams.get(view);
		ViewGroup.LayoutParams nextLayoutParam = view.getLayoutParams();
			
		if (prevLayoutParam != null && nextLayoutParam != null) {
			scale = new LayoutAnimator();
			scale.setView(view);
			
			float delta[];

			// margin
			if(nextLayoutParam instanceof FrameLayout.LayoutParams && 
					prevLayoutParam instanceof FrameLayout.LayoutParams) {
				delta = computeMarginDelta(view, (FrameLayout.LayoutParams)prevLayoutParam, (FrameLayout.LayoutParams)nextLayoutParam, firstInLayer);
				if(delta[0] != 0 || delta[1] != 0) {
					scale.setMarginDelta(delta[0], delta[1]);
				}
			}
			
			// width & height
			delta = computeSizeScale(view, prevLayoutParam, nextLayoutParam, firstInLayer);
			if (delta[0] != 0 || delta[1] != 0) {
				scale.setScale(delta[0], delta[1]);
			}
		}
		if (scale != null)
			animations.add(scale);

		int count = view.childViews.size();
		for(int i = 0; i < count; i++) {
			createAnimation((MOMLUIFrameLayout) view.childViews.get(i), true);
		}
	}

	private float[] computeSizeScale(MOMLUIFrameLayout view, ViewGroup.LayoutParams prevLayoutParam, ViewGroup.LayoutParams nextLayoutParam, boolean firstInLayer) {
		float[] ret = new float[2];
		float[] scale = unitScale();

		if (firstInLayer) {
			scale = getSuperScale(view);
		}

		// Gives the old size divided by the parent's scale, as a ratio of the new size. For old
		// width 200 and new width 100 with the parent unchanged the ratio is 2.0; if the parent
		// also went from 400 to 200, the result is 200 / 2 / 100 = 1.0.
		ret[0] = (prevLayoutParam.width / scale[0]) / nextLayoutParam.width;
		ret[1] = (prevLayoutParam.height / scale[1]) / nextLayoutParam.height;

		return ret;
	}
	private float[] computeMarginDelta(MOMLUIFrameLayout view, FrameLayout.LayoutParams prevLayoutParam, FrameLayout.LayoutParams nextLayoutParam, boolean firstInLayer) {
		float[] ret = new float[2];
		float[] scale = unitScale();

		if (firstInLayer) {
			scale = getSuperScale(view);
		}
		// Gives the old margin in the parent's new scale minus the new margin, scaled back. With
		// old left 40, new left 10 and scale 2 the result is (20 - 10) * 2 = 20; with scale 1 it
		// is 30.
		ret[0] = ((prevLayoutParam.leftMargin / scale[0]) - nextLayoutParam.leftMargin) * scale[0];
		ret[1] = ((prevLayoutParam.topMargin / scale[1]) - nextLayoutParam.topMargin) * scale[1];

		return ret;
	}

	/**
	 * Returns the parent's old/new size ratio, or 1 for each axis when there is no parent or no
	 * snapshot; the float cast avoids integer division.
	 */
	private float[] getSuperScale(MOMLUIFrameLayout view) {
		float[] ret = unitScale();
		MOMLUIFrameLayout superView = view.superView;

		if (superView != null) {
			ViewGroup.LayoutParams prevLayoutParam = (ViewGroup.LayoutParams) oldLayoutParams.get(superView);
			ViewGroup.LayoutParams nextLayoutParam = superView.getLayoutParams();

			if (prevLayoutParam != null && nextLayoutParam != null) {
				ret[0] = prevLayoutParam.width / (float) nextLayoutParam.width;
				ret[1] = prevLayoutParam.height / (float) nextLayoutParam.height;
				
			}
		}
		
		return ret;
	}
	
	private static float[] unitScale()
	{
		float[] ret = {1f, 1f};
		return ret;
	}

	/**
	 * Counts the view's siblings, itself included, plus every descendant of those siblings.
	 */
	private int countSiblingTree(MOMLUIFrameLayout view) {
		int count = 0;
		if (view.superView != null) {
			int siblingCount = view.superView.childViews.size();
			count += siblingCount;
			
			for (int i = 0; i < siblingCount; i++) {
				MOMLUIFrameLayout sibling;
				sibling = (MOMLUIFrameLayout) view.superView.childViews.get(i);
				if (sibling.childViews.size() > 0) {
					count += countDescendants(sibling);
				}
			}
		}
		
		return count;
	}

	/**
	 * Counts all descendants at every depth, not the view itself.
	 */
	private int countDescendants(MOMLUIFrameLayout view) {
		int children_count;
		children_count = view.childViews.size();
		int count = children_count;

		for (int i = 0; i < children_count; i++) {
			MOMLUIFrameLayout child;
			child = (MOMLUIFrameLayout) view.childViews.get(i);
			if (child.childViews.size() > 0) {
				count += countDescendants(child);
			}
		}
		return count;
	}

	/**
	 * Upper layers are built only when the leaves alone stay under ANI_MAX.
	 */
	private void buildAnimations(MOMLUIFrameLayout root) {
		buildLeafLayer(root);

		if (leafCount < ANI_MAX) {
			buildLayer(0);
		}
		// Goes from the top layer down so that higher views clear their subtrees first. It
		// iterates a copy because removeFromLayers may delete entries from this same layer.
		for(int i = layers.size() - 1; i >= 0; i--) {
			ArrayList layer = (ArrayList) layers.get(i);
			ArrayList tmp = new ArrayList(layer);
			Iterator it = tmp.iterator();
			while(it.hasNext()) {
				MOMLUIFrameLayout view = (MOMLUIFrameLayout) it.next();
				removeFromLayers(view, i);
			}	
		}	
		
		animateLayers();
	}

	public int getAniCount() {
		return animations.size();
	}

	/**
	 * Only animations is reset here; layers, leafCount and oldLayoutParams keep whatever earlier
	 * calls stored.
	 */
	public void initAnimation(MOMLUIFrameLayout currentView,
			Animation.AnimationListener listener) {
		animations = new ArrayList();
		this.listener = listener;
		
		buildAnimations(currentView);
	}

	/**
	 * Copies each visible view's params so that later edits to the live params leave the snapshot
	 * intact; FrameLayout params keep their margins through the margin copy constructor. Hidden
	 * subtrees are skipped.
	 */
	public void setOldValues(MOMLUIFrameLayout currentView) {
		if (currentView.getVisibility() == View.INVISIBLE || 
		    currentView.getVisibility() == View.GONE) {
			return;
		}

		int count;
		count = currentView.childViews.size();
		
		ViewGroup.LayoutParams layoutParams = currentView.getLayoutParams();
		if(layoutParams instanceof FrameLayout.LayoutParams) {
			oldLayoutParams.put(currentView, 
					new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)(FrameLayout.LayoutParams)layoutParams));
		}
		else {
			oldLayoutParams.put(currentView, new ViewGroup.LayoutParams(layoutParams));
		}

		for (int i = 0; i < count; i++) {
			setOldValues((MOMLUIFrameLayout) currentView.childViews.get(i));
		}
	}

	public void startAnimation() {
		int count = animations.size();
		for (int i = 0; i < count; i++) {
			LayoutAnimator scale = (LayoutAnimator) animations.get(i);

			// The listener is attached only to the last animator started, so it is notified
			// through that single animation.
			if (i == count - 1) {
				scale.start(listener);
			} else {
				scale.start((Animation.AnimationListener) null);
			}
		}
	}
}
