/*
 * Holds three kinds of state for one MOMLContext: the name-to-class map filled from
 * DEFAULT_CLASSES, the layout scheduler (pending, updateDepth, flushing, listeners) and the
 * keyboard focus fields. Every change path, whether invalidateLayout, resolveContainers, endUpdate
 * or addListener, ends in flushPending, which lays out queued containers outermost first and then
 * runs the listeners. All static path lookups funnel into the private find, so they behave alike.
 * createView reports failures to the context's error manager instead of throwing.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * The UI manager of a context (MomlEngine.getUIManager()).
 *
 * It maps element names to control classes by class name, so the engine refers to no control at
 * compile time: DocumentNode.createView creates the control through the constructor
 * (MOMLContext, MOMLUIFrameLayout, DocumentNode) of the class registered for its name. Add-ons
 * register their own names (MOMLWebKit, MOMLChart).
 *
 * It schedules the layout passes (AlignNames) of containers: a changed layout value invalidates
 * the container that places the view, and the pass runs at once, or when the outermost
 * beginUpdate/endUpdate (or beginLayoutUpdate/endLayoutUpdate) pair ends, or at flushPending.
 *
 * Its static find methods resolve a script path ("root", "caller", "parent.x", "a.b[2]", ...)
 * from a call context: a script run from a function looks from its container, any other from
 * the calling element, so a plain id names an element of the caller's container.
 */
public final class ContainerResolver {
	/**
	 * Prepended to every default entry, so "chart.MOMLUIChart" names the class chart.MOMLUIChart
	 * under this package.
	 */
	private static final String UI_PACKAGE = "org.fenmevex.moml.framework.pub.ui.";

	/** Control of an element name nothing is registered for. */
	private static final String UNKNOWN_CLASS = UI_PACKAGE + "MOMLUIUnknown";

	/**
	 * Keys are matched exactly against node.getName(), so an element name must equal one of these
	 * uppercase keys, case for case, to get its class.
	 */
	private static final String[][] DEFAULT_CLASSES = {
		{ "WINDOW", "MOMLUIWindow" },
		{ "CONTAINER", "MOMLUIContainer" },
		{ "POPUP", "MOMLUIPopup" },
		{ "NAVIGATIONCONTAINER", "MOMLUINavigationWindow" },
		{ "SCROLLVIEW", "MOMLUIScrollView" },
		{ "PARALLAXWINDOW", "MOMLUIParallaxWindow" },
		{ "BUTTON", "MOMLUIButton" },
		{ "STYLEBUTTON", "MOMLUIEffectButton" },
		{ "SHAPEBUTTON", "MOMLUIShapeButton" },
		{ "LABEL", "MOMLUILabel" },
		{ "EDIT", "MOMLUIEditText" },
		{ "IMAGE", "MOMLUIImage" },
		{ "SHAPEIMAGE", "MOMLUIShapeImage" },
		{ "BASE64IMAGE", "MOMLUIBase64Image" },
		{ "FLIPIMAGE", "MOMLUIFlipImage" },
		{ "FRAMEANIMATION", "MOMLUIFrameAnimation" },
		{ "CHECKBOX", "MOMLUICheckbox" },
		{ "RADIO", "MOMLUIRadioButton" },
		{ "SLIDER", "MOMLUISeekBar" },
		{ "PROGRESSBAR", "MOMLUIProgressBar" },
		{ "TABBAR", "MOMLUITabBar" },
		{ "LIST", "MOMLUIList" },
		{ "LIST2", "MOMLUIList2" },
		{ "GALLERY", "MOMLUIGallery" },
		{ "CALENDAR", "MOMLUICalendar" },
		{ "DATETIMEPICKER", "MOMLUIDateTimePicker" },
		{ "WEBVIEW", "MOMLUIWebView" },
		{ "VIDEO", "MOMLUIVideo" },
		{ "CAMERA", "MOMLUICamera" },
		{ "PAINT", "MOMLUIPaintView" },
		{ "RUBVIEW", "MOMLUIRubView" },
		{ "MAPVIEW", "MOMLUIMapView" },
		{ "MAPVIEW2", "MOMLUIMapView2" },
		{ "MAPVIEW_OLD", "MOMLUIMapView_OLD" },
		{ "ACCELHOLEIN", "MOMLUIAccelHoleIn" },
		{ "ACCELCOVERFLOW", "MOMLUIAccelCoverFlow" },
		{ "AR", "MOMLUIAR" },
		{ "FILEVIEW", "fileview.FileView" },
		{ "CHART", "chart.MOMLUIChart" },
	};

	private MOMLContext context;
	private HashMap uiClasses = new HashMap();

	/** Containers whose layout pass is due, in the order they were invalidated. */
	private ArrayList pending = new ArrayList();
	/**
	 * The number of open beginUpdate calls; a flush happens only when it is 0.
	 */
	private int updateDepth = 0;
	/**
	 * True while flushPending runs its loop, so a nested call returns at once and the running loop
	 * picks up whatever was added.
	 */
	private boolean flushing = false;
	private ArrayList listeners = new ArrayList();

	private EditText inputView;
	/** Extra room kept below the edit text that has the keyboard, in pixels. */
	public int keyboardOffset;

	public ContainerResolver(MOMLContext context) {
		this.context = context;
		for (int i = 0; i < DEFAULT_CLASSES.length; i++) {
			// Defaults go in first, so a later registerUIClass of the same name by an add-on
			// replaces them.
			registerUIClass(DEFAULT_CLASSES[i][0], UI_PACKAGE + DEFAULT_CLASSES[i][1]);
		}
	}

	//--------------------------------------------------------------------------------
	// element classes
	//--------------------------------------------------------------------------------

	/**
	 * Makes elements named name create controls of the class className; a later registration of
	 * the same name replaces the earlier one.
	 */
	public void registerUIClass(String name, String className) {
		uiClasses.put(name, className);
	}

	/**
	 * Uses the same map as registerUIClass, so component names and element names share one
	 * namespace.
	 */
	public void registerUIComponent(String name, String className) {
		registerUIClass(name, className);
	}

	/**
	 * The class an element named name creates: a registered class, else a registered UI
	 * component window, else the placeholder for unknown elements.
	 */
	MOMLUIFrameLayout createView(DocumentNode node, MOMLUIFrameLayout parent) {
		String name = node.getName();
		String className = (String) uiClasses.get(name);

		if (className == null) {
			// Only names without a registered class reach the component manager, so a registered
			// class always wins over a component window of the same name.
			MOMLUIFrameLayout window = context.getComponentManager().createWindow(name, context, parent, node);
			if (window != null) {
				return window;
			}
			className = UNKNOWN_CLASS;
		}

		try {
			// The class needs a public constructor with exactly these three parameter types,
			// because getConstructor finds only public ones.
			Class cls = Class.forName(className);
			return (MOMLUIFrameLayout) cls.getConstructor(MOMLContext.class, MOMLUIFrameLayout.class, DocumentNode.class)
					.newInstance(context, parent, node);
		} catch (Throwable e) {
			e.printStackTrace();
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			context.getErrorManager().reportError(new MOMLError("unknown",
					node.getFilePath() + "(" + node.getLineNumber() + "): can't create <" + name + "> (" + className + "): " + cause));
		}
		return null;
	}

	//--------------------------------------------------------------------------------
	// path resolution
	//--------------------------------------------------------------------------------

	private static MOMLUIFrameLayout find(CallContext callContext, String path, boolean autoCreate) {
		if (callContext == null || path == null) {
			return null;
		}
		MOMLUIFrameLayout caller = callContext.getCaller();
		boolean fromFunction = callContext.getFromFunction();

		// With a caller and no function, the search starts at the caller with the third flag true;
		// otherwise it starts at the call context's parent, or at the caller when there is no
		// parent, and passes fromFunction as the fourth flag.
		if (fromFunction || caller == null) {
			MOMLUIFrameLayout start = callContext.getParent() != null ? callContext.getParent() : caller;
			if (start == null) {
				return null;
			}
			return start.findUIView(path, autoCreate, false, fromFunction, 0);
		}
		return caller.findUIView(path, autoCreate, true, false, 0);
	}

	/**
	 * The view the path names from the call context; with autoCreate a missing id is created as
	 * an empty container. Null when nothing matches.
	 */
	public static MOMLUIFrameLayout findLayout(CallContext callContext, String path, boolean autoCreate) {
		return find(callContext, path, autoCreate);
	}

	/**
	 * Same lookup as findLayout, used where the target is to hold a document; the caller checks
	 * that the result is a container.
	 */
	public static MOMLUIFrameLayout findContainer(CallContext callContext, String path, boolean autoCreate) {
		return find(callContext, path, autoCreate);
	}

	public static MOMLUIFrameLayout findObject(CallContext callContext, String path, boolean autoCreate) {
		return find(callContext, path, autoCreate);
	}

	public static MOMLUIFrameLayout resolve(CallContext callContext, String path, boolean autoCreate) {
		return find(callContext, path, autoCreate);
	}

	public MOMLUIFrameLayout resolveLayout(CallContext callContext, String path, boolean autoCreate) {
		return find(callContext, path, autoCreate);
	}

	/**
	 * Resolves a path that starts at the root container, such as "root" or "root.main.title".
	 */
	public MOMLUIFrameLayout findRootLayout(String path) {
		MOMLUIFrameLayout root = context.getMomlViewInternal().getRootView();
		if (root == null || path == null) {
			return null;
		}
		return root.findUIView(path, false, false, false, 0);
	}

	//--------------------------------------------------------------------------------
	// layout passes
	//--------------------------------------------------------------------------------

	/**
	 * Called before a page is drawn into a container: what referred to the old views is dropped.
	 */
	public void clearUIData() {
		// pending is locked here as elsewhere, since it may be filled from a page's parse thread.
		synchronized (pending) {
			pending.clear();
		}
		inputView = null;
		keyboardOffset = 0;
	}

	/**
	 * Schedules the layout pass of a container whose document was just built, so that what its
	 * load events changed is laid out at the next flushPending.
	 */
	public void bindContainer(MOMLUIContainer container) {
		addPending(container);
	}

	/**
	 * Lays out the container and every container loaded from a file below it, outer ones first.
	 */
	public void resolveContainers(MOMLUIContainer container) {
		addLoadedContainers(container);
		flushIfIdle();
	}

	private void addLoadedContainers(MOMLUIFrameLayout view) {
		// The root container and every container loaded from a file are queued; children are
		// visited in all cases, so a file container inside a plain one is still found.
		if (view instanceof MOMLUIContainer && (view.superView == null || ((MOMLUIContainer) view).isLoadedFromFile())) {
			addPending((MOMLUIContainer) view);
		}
		for (int i = 0; i < view.childViews.size(); i++) {
			addLoadedContainers((MOMLUIFrameLayout) view.childViews.get(i));
		}
	}

	/**
	 * Called when a layout value of the view changed: the container that places it is laid out
	 * again, and the view's own children too when it is a container loaded from a file.
	 */
	public void invalidateLayout(MOMLUIFrameLayout view) {
		if (view == null) {
			return;
		}
		// A root-level container lays itself out; any other view has the container above it laid
		// out, and nothing is queued when it has no parent container.
		MOMLUIContainer container = view.superView == null && view instanceof MOMLUIContainer
				? (MOMLUIContainer) view : view.getParentContainer();
		if (container != null) {
			addPending(container);
		}
		if (view instanceof MOMLUIContainer && ((MOMLUIContainer) view).isLoadedFromFile()) {
			addPending((MOMLUIContainer) view);
		}
		flushIfIdle();
	}

	private void addPending(MOMLUIContainer container) {
		synchronized (pending) {
			// Duplicates are dropped, so many changes to one container before a flush cost one
			// pass.
			if (!pending.contains(container)) {
				pending.add(container);
			}
		}
	}

	/**
	 * Flushes now outside an update; a change made on another thread (a page's INIT script runs
	 * on its parse thread) is laid out on the main thread.
	 */
	private void flushIfIdle() {
		// Inside an update nothing runs here; the pass waits for the endUpdate that brings the
		// depth back to 0.
		if (updateDepth == 0) {
			if (Thread.currentThread() == context.mainUIThread) {
				flushPending();
			} else {
				context.mainUIHandler.post(new Runnable() {
					@Override
					public void run() {
						flushPending();
					}
				});
			}
		}
	}

	/**
	 * Runs the due layout passes, outer containers first, then the listeners added before.
	 */
	public void flushPending() {
		// A flush started from inside a layout pass, for instance by invalidateLayout, returns
		// here; the container it queued is taken by the loop that is already running.
		if (flushing) {
			return;
		}
		flushing = true;
		try {
			while (true) {
				MOMLUIContainer next;
				synchronized (pending) {
					if (pending.isEmpty()) {
						break;
					}
					// Picks the shallowest queued container, and the earliest one on a tie: a
					// queue of [C at depth 2, A at 0, B at 1] runs A, then B, then C.
					next = (MOMLUIContainer) pending.get(0);
					int depth = depthOf(next);
					for (int i = 1; i < pending.size(); i++) {
						MOMLUIContainer c = (MOMLUIContainer) pending.get(i);
						int d = depthOf(c);
						if (d < depth) {
							next = c;
							depth = d;
						}
					}
					// Removed before its pass, so a pass that invalidates its own container queues
					// it again and it is laid out once more.
					pending.remove(next);
				}
				// A container taken out of the tree meanwhile is not laid out.
				if (next.superView != null || next == context.getMomlViewInternal().getRootView()) {
					// Each container gets a fresh AlignNames, and prepare runs before apply on
					// that same object.
					AlignNames alignNames = new AlignNames(context);
					alignNames.prepare(next);
					alignNames.apply(next);
				}
			}
		} finally {
			// Reset in finally, so a throwing pass does not block later flushes; the listeners do
			// not run in that call.
			flushing = false;
		}
		// Listeners run after the guard is cleared, so a layout change made by a listener can
		// start a new flush.
		notifyListeners();
	}

	private static int depthOf(MOMLUIFrameLayout view) {
		int depth = 0;
		// Counts superView links, so the root is at depth 0 and its direct children at 1.
		for (MOMLUIFrameLayout v = view.superView; v != null; v = v.superView) {
			depth++;
		}
		return depth;
	}

	/**
	 * Layout changes up to the matching endUpdate are laid out together when the outermost pair
	 * ends.
	 */
	public void beginUpdate() {
		updateDepth++;
	}

	public void endUpdate() {
		// An unmatched endUpdate leaves the depth at 0 rather than going negative, and still
		// flushes.
		if (updateDepth > 0) {
			updateDepth--;
		}
		flushIfIdle();
	}

	/**
	 * Groups the layout changes of one script operation, such as moving and resizing a view at
	 * once; they count with beginUpdate/endUpdate.
	 */
	public void beginLayoutUpdate() {
		beginUpdate();
	}

	public void endLayoutUpdate() {
		endUpdate();
	}

	/**
	 * Runs the listener once, on the main thread, after the layout changes made so far are laid
	 * out: a flush is posted, so it runs even when nothing changes. A script's animation uses it
	 * to start from the layout its script produced.
	 */
	public void addListener(Runnable listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		// Each call posts its own flush: the first to run takes every listener queued so far, and
		// the later ones find the list empty but still lay out anything pending.
		context.mainUIHandler.post(new Runnable() {
			@Override
			public void run() {
				flushPending();
			}
		});
	}

	private void notifyListeners() {
		ArrayList due;
		synchronized (listeners) {
			// Copied and cleared under the lock, then run outside it, so a listener that adds
			// another leaves it for the next flush.
			due = new ArrayList(listeners);
			listeners.clear();
		}
		for (int i = 0; i < due.size(); i++) {
			((Runnable) due.get(i)).run();
		}
	}

	//--------------------------------------------------------------------------------
	// focus and keyboard
	//--------------------------------------------------------------------------------

	public View getFocusedView() {
		// findFocus gives the focused view inside the MOML view, or null when nothing in it has
		// focus.
		return context.getMomlView().findFocus();
	}

	public EditText getFocusedEditText() {
		View focused = getFocusedView();
		return focused instanceof EditText ? (EditText) focused : null;
	}

	/**
	 * The edit text that last took the keyboard.
	 */
	public View getInputView() {
		return inputView;
	}

	public void setInputView(EditText inputView) {
		this.inputView = inputView;
	}

	public void setKeyboardOffset(int keyboardOffset) {
		this.keyboardOffset = keyboardOffset;
	}
}
