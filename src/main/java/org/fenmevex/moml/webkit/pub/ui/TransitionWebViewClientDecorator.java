/*
 * Covers page changes with a still image. When a navigation moves back or forward in history, the
 * WebView is captured into a bitmap. That bitmap is shown in an ImageView on a black layer
 * inserted just above the WebView in its parent. Load progress is then checked after 500 ms and
 * handed to posted tasks, which run the effect. The first load only records the history index.
 * Those tasks read and change this object's flags through the static accessors, so snapshotTaken,
 * restoring, lastIndex and finishPending are shared between the WebView callbacks and the tasks.
 */
package org.fenmevex.moml.webkit.pub.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.fenmevex.moml.core.framework.CheckTransitionTask;
import org.fenmevex.moml.core.framework.TransitionEffectTask;
import org.fenmevex.moml.core.framework.TransitionStartTask;
import org.fenmevex.moml.core.framework.ViewUtils;
import org.fenmevex.moml.framework.pub.ui.WebViewClientDecorator;

public class TransitionWebViewClientDecorator extends WebViewClientDecorator {
	public static String TAG = "transition";

	private ViewGroup parentView;
	private FrameLayout backgroundLayout;
	private FrameLayout containerLayout;
	private ImageView snapshotView;

	
	private WebView webView;
	private boolean snapshotTaken = false;
	private boolean restoring = false;

	/**
	 * -1 means no history index has been recorded yet; while it is -1, onPageStarted starts no
	 * transition.
	 */
	private int lastIndex = -1;
	private String lastUrl = null;
	private boolean transitionRunning = false;
	/**
	 * Stays true until a posted task calls clearFirstLoad; until then, navigation callbacks start
	 * no transitions.
	 */
	private boolean firstLoad = true;  
	private boolean finishPending = false;

	
	public TransitionWebViewClientDecorator(WebViewClient decoWebViewClient, ViewGroup parentView, WebView webView) {
		super(decoWebViewClient);
		this.parentView = parentView;
		this.webView = webView;
	}
	
	/**
	 * Runs at most once per transition, because snapshotTaken blocks repeat calls until
	 * resetState. Both layers are inserted at the WebView's index plus one. The background goes in
	 * second, so the final order is WebView, black background with the snapshot, then the empty
	 * container on top. If the WebView has no ViewGroup parent, the index is -1 and the layers go
	 * in at 0.
	 */
	private void showSnapshot() {
		if (snapshotTaken) {
			return;
		}
		
		Bitmap bitmap = ViewUtils.captureView(webView, webView.getWidth(), webView.getHeight());
		
		FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(webView.getLayoutParams());

		if (containerLayout == null) {
			containerLayout = new FrameLayout(parentView.getContext());
			p1.gravity = Gravity.TOP | Gravity.LEFT;
			p1.height = FrameLayout.LayoutParams.MATCH_PARENT;
			p1.width = FrameLayout.LayoutParams.MATCH_PARENT;
			int index = indexInParent((View)webView);
			parentView.addView(containerLayout, index+1, p1);
		}

		if (backgroundLayout == null) {
			backgroundLayout = new FrameLayout(parentView.getContext());
			
			p1.gravity = Gravity.TOP | Gravity.LEFT;
			p1.height = FrameLayout.LayoutParams.MATCH_PARENT;
			p1.width = FrameLayout.LayoutParams.MATCH_PARENT;
			backgroundLayout.setBackgroundColor(Color.BLACK);
			
			snapshotView = new ImageView(parentView.getContext());
			int index = indexInParent((View)webView);
			backgroundLayout.addView(snapshotView, p1);
			parentView.addView(backgroundLayout, index+1, p1);
		}
		else {
			snapshotView.setLayoutParams(p1);
			
			backgroundLayout.setVisibility(View.VISIBLE);
		}
		BitmapDrawable d = new BitmapDrawable(bitmap);

		snapshotView.setImageDrawable(d);
	}
	
	/**
	 * Children are compared by identity; -1 means the view is not found, or its parent is not a
	 * ViewGroup.
	 */
	static private int indexInParent(View child) {
		ViewParent vp = child.getParent();
		if (vp instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) vp;
			int size = parent.getChildCount();
			for (int i = 0; i < size; i++) {
				if (parent.getChildAt(i) == child) return i;
			}
		}
		return -1;
	}

	private void clearSnapshot(boolean removeBackground) {
		// The drawable is detached before its bitmap is recycled, so the ImageView never draws a
		// recycled bitmap. snapshotView must already exist, so this needs showSnapshot to have run
		// once.
		Drawable drawable = snapshotView.getDrawable();
		if (drawable instanceof BitmapDrawable) {		
			BitmapDrawable bd = (BitmapDrawable) drawable;
			snapshotView.setImageDrawable(null);
			bd.getBitmap().recycle();
		}
	}
	
	/**
	 * Returns to idle, so the next back or forward navigation can capture a new snapshot.
	 */
	private void resetState() {
		transitionRunning = false;
		snapshotTaken = false;
		clearSnapshot(false);
		restoring = false;
	}
	
	// accessors used by the posted transition tasks
	public static void clearFirstLoad(TransitionWebViewClientDecorator d) {
		d.firstLoad = false;
	}
	
	public static void setLastIndex(TransitionWebViewClientDecorator d, int lastIndex) {
		d.lastIndex = lastIndex;
	}
	
	public static void setLastUrl(TransitionWebViewClientDecorator d, String lastUrl) {
		d.lastUrl = lastUrl;
	}
	
	public static void setRestoring(TransitionWebViewClientDecorator d, boolean restoring) {
		d.restoring = restoring;
	}
	
	public static boolean isFinishPending(TransitionWebViewClientDecorator d) {
		return d.finishPending;
	}
	
	public static void clearFinishPending(TransitionWebViewClientDecorator d) {
		d.finishPending = false;
	}
	
	public static WebView webViewOf(TransitionWebViewClientDecorator d) {
		return d.webView;
	}
	
	public static int lastIndexOf(TransitionWebViewClientDecorator d) {
		return d.lastIndex;
	}
	
	public static boolean isRestoring(TransitionWebViewClientDecorator d) {
		return d.restoring;
	}
	
	public static void markSnapshotTaken(TransitionWebViewClientDecorator d) {
		d.snapshotTaken = true;
	}
	
	public static FrameLayout containerLayoutOf(TransitionWebViewClientDecorator d) {
		return d.containerLayout;
	}
	
	public static FrameLayout backgroundLayoutOf(TransitionWebViewClientDecorator d) {
		return d.backgroundLayout;
	}
	
	public static void resetStateOf(TransitionWebViewClientDecorator d) {
		d.resetState();
	}
	
	public void checkTransitionEffect() {
		// Nothing happens before the first snapshot layer exists, or after a posted task has
		// marked the snapshot taken.
		if (backgroundLayout == null || webView == null || snapshotTaken)
			return;
		
		// A complete load (progress 100) posts TransitionStartTask after 500 ms; anything less
		// posts CheckTransitionTask after the same delay.
		if (webView.getProgress() == 100) {
			parentView.getHandler().postDelayed(new TransitionStartTask(this), 500);
		} else {
			parentView.getHandler().postDelayed(new CheckTransitionTask(this), 500);
		}
	}
	
	@Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
		// After the first load, the first history update of a navigation starts a transition and
		// takes a snapshot, unless a transition is already running.
		if (firstLoad) {
			// cleared by the transition task posted once the first page has finished
		}
		else if (transitionRunning == false) {
			transitionRunning = true;
			showSnapshot();
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// The first page only records its history index, and then posts TransitionEffectTask after
		// 500 ms on a Handler for the current thread.
		if (firstLoad) {
			lastIndex = webView.copyBackForwardList().getCurrentIndex();
			new Handler().postDelayed(new TransitionEffectTask(this), 500);
		} else if (transitionRunning == true && snapshotTaken == false) {
			checkTransitionEffect();
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap arg2) {
		super.onPageStarted(view, url, arg2);
		if (firstLoad == false) {
			// A lower history index than lastIndex means back, and a higher one means forward;
			// both take the same snapshot. For example, lastIndex 3, index 2 and a URL other than
			// lastUrl starts a transition. The same index, or a URL equal to lastUrl, starts
			// nothing.
			int index = webView.copyBackForwardList().getCurrentIndex();
			if (lastIndex != -1 && index < lastIndex && url.equals(lastUrl) == false) {
				transitionRunning = true;
				showSnapshot();
			} else if (lastIndex != -1 && index > lastIndex && url.equals(lastUrl) == false) {
				transitionRunning = true;
				showSnapshot();
			}
			
			// If a transition is running and its snapshot was already taken, finishPending is set
			// for the posted tasks to read through isFinishPending.
			if (transitionRunning == true && snapshotTaken == true) {
				finishPending = true;
			}
			
		}
	}
	
	@Override
	public void onScaleChanged(WebView arg0, float arg1, float arg2) {
		super.onScaleChanged(arg0, arg1, arg2);
	}
}
