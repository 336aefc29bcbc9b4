/*
 * Holds the state of one MOML view host: the context and root made by init, the url history, the
 * handlers by full id and the background sound. init must run before loadApplication, loadUrl,
 * addHandler, findUIObject or relayKeyEvent, since they use the context and root it creates.
 * onConfigurationChanged and onLayout share rotationPending, so the layout after a rotation
 * finishes the rotation instead of laying the root out itself. The back key walks the action
 * history first, then the url history that loadUrl fills.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLRequestUI;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLApplication;
import org.fenmevex.moml.framework.pub.object.MOMLBackgroundSoundManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The runtime behind a MOMLView: its MOMLContext, the root container (id "root") that fills the
 * view, the page history and the handlers added for elements.
 *
 * loadApplication reads the application info file into the "application" object, loads the
 * application theme, then shows the START page with loadUrl. A page is read through the
 * ResourceManager and parsed on its own thread (MOMLRequestUI); it is drawn into the root
 * container on the main thread once its data sources are loaded. The root is laid out to the
 * view's size whenever the view's size changes (onLayout).
 */
public final class MomlViewHolder implements ScreenHost {
	private MOMLView momlView;
	private MOMLContext context;
	private MOMLUIContainer root;
	private OrientationManager orientationManager;
	private MOMLBackgroundSoundManager backgroundSoundManager;

	/**
	 * Maps a full element id to its MOMLUIObjectHandler. Nothing here removes entries, and a
	 * repeated id replaces the earlier handler.
	 */
	private HashMap handlers = new HashMap();
	/**
	 * Holds the urls of the pages shown before, oldest first; relayKeyEvent pops from the end.
	 */
	private ArrayList history = new ArrayList();
	private String currentUrl;

	/**
	 * Both start at -1 so the first onLayout always passes the size check, since a view is never
	 * -1 wide.
	 */
	private int layoutWidth = -1;
	private int layoutHeight = -1;
	/** Set by a rotation; the next layout of the view finishes it. */
	private boolean rotationPending;

	public MomlViewHolder(MOMLView momlView) {
		this.momlView = momlView;
	}

	/**
	 * Creates the context with all its managers and the empty root container.
	 */
	public void init(Context ctx) {
		context = new MOMLContext(ctx, this);

		// The root is built from a CONTAINER node so it gets its layout the same way as parsed
		// elements. Before the view is measured its size is 0, giving "0,0,0,0" until onLayout
		// sets the real size.
		DocumentNode rootNode = new DocumentNode();
		rootNode.setName("CONTAINER");
		rootNode.addAttr("id", "root");
		rootNode.addAttr("layout", rootLayout(momlView.getWidth(), momlView.getHeight()));

		root = new MOMLUIContainer(context, null, rootNode);
		momlView.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		root.setLayoutAttrs(rootNode.getAttributes());
		root.updateLayoutMOMLAttribute();

		// onConfigurationChanged compares the display rotation with this manager's orientation.
		orientationManager = new OrientationManager(this);
	}

	/**
	 * Builds the layout string x,y,width,height; a 480x800 view gives "0,0,480,800".
	 */
	private static String rootLayout(int width, int height) {
		return "0,0," + width + "," + height;
	}

	//--------------------------------------------------------------------------------
	// loading
	//--------------------------------------------------------------------------------

	/**
	 * Loads the application whose info file is at url ("moml/app.xml" means the asset) and shows
	 * its start page.
	 */
	public void loadApplication(String url) {
		MOMLApplication application = context.getApplicationInfo();
		application.loadAppInfos(url);
		// The flag is set right after the info is loaded, before the resource update starts and
		// before the start page asks for resources.
		context.getResFileManager().setIsAppInfoReady(true);
		// An application with a resource list (UPDATEINFO) installs or updates its resources from
		// the server meanwhile; until then they are fetched from the network.
		if (MOMLMisc.isNotEmpty(application.getUpdateInfoUrl())) {
			context.getResFileManager().startMOMLResFileManager();
		}

		ThemeSet theme = null;
		if (MOMLMisc.isNotEmpty(application.getThemeSrc())) {
			// The theme script runs with a call context on the root. reset is static, so it clears
			// the bridge as a whole, not only this instance.
			theme = new AgateScriptBridge(context, new CallContext(root)).loadThemeSet(application.getRelativePath(),
					application.getThemeSrc());
			AgateScriptBridge.reset();
		}
		// null is passed when the application names no theme file.
		context.getThemeManager().setThemes(theme, null);

		// The sound manager of an earlier load is destroyed before it is replaced.
		if (backgroundSoundManager != null) {
			backgroundSoundManager.destroyObject();
		}
		// Plays the application's START backgroundSound, if any.
		backgroundSoundManager = new MOMLBackgroundSoundManager(context);

		// A new application starts with an empty history and no current url, so its start page is
		// not pushed onto the history.
		history.clear();
		currentUrl = null;
		String startUrl = application.getStartUrl();
		if (MOMLMisc.isNotEmpty(startUrl)) {
			// The start url is resolved against the path of the info file.
			loadUrl(MOMLMisc.resolvePath(application.getRelativePath(), startUrl));
		}
	}

	/**
	 * Shows the page at url in the root container; the page shown before goes to the history. A
	 * url without a scheme is an asset path.
	 */
	public void loadUrl(String url) {
		if (MOMLMisc.isEmpty(url)) {
			return;
		}
		// A path without a scheme becomes an embed: url. Both "pages/main.xml" and
		// "/pages/main.xml" give "embed:/pages/main.xml". A string starting with "<" is kept as it
		// is.
		if (MOMLMisc.isPathType(PathType.NONE, url) && !url.startsWith("<")) {
			url = (url.startsWith("/") ? "embed:" : "embed:/") + url;
		}
		// The url goes into the history only when it differs, so reloading the shown page does not
		// grow the history.
		if (currentUrl != null && !currentUrl.equals(url)) {
			history.add(currentUrl);
		}
		// currentUrl is set before the resource is read, so it names the requested page even when
		// the resource is missing and nothing loads.
		currentUrl = url;

		// A missing resource is reported by the resource manager.
		InputStream is = context.getResFileManager().getResource(url);
		if (is != null) {
			// The page is parsed on its own thread and drawn into "root" later, so loadUrl returns
			// before the page appears.
			new MOMLRequestUI().requestUIXMLParser(context, null, url, "root", is, null);
		}
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Returns the live list, not a copy, so changing it changes where back goes.
	 */
	public List getHistory() {
		return history;
	}

	//--------------------------------------------------------------------------------
	// host
	//--------------------------------------------------------------------------------

	public MOMLView getMomlView() {
		return momlView;
	}

	public MOMLUIContainer getRootContainer() {
		return root;
	}

	/**
	 * getRootContainer, getContainer and getRootView all return the same root object.
	 */
	public MOMLUIContainer getContainer() {
		return root;
	}

	public MOMLUIFrameLayout getRootView() {
		return root;
	}

	public MOMLBackgroundSoundManager getBackgroundSoundManager() {
		return backgroundSoundManager;
	}

	/**
	 * Adds the handler for the element with this full id ("root", "root.main.ok"); an element
	 * already there takes it at once, later ones at their initial update.
	 */
	public void addHandler(String id, MOMLUIObjectHandler handler) {
		// The element found now takes the handler directly; an element made later picks it up from
		// the map.
		handlers.put(id, handler);
		MOMLUIFrameLayout view = context.getUIManager().findRootLayout(id);
		if (view != null) {
			view.uiObjectHandler = handler;
		}
	}

	public MOMLUIObjectHandler getUIObjectHandler(String fullId) {
		return fullId != null ? (MOMLUIObjectHandler) handlers.get(fullId) : null;
	}

	/**
	 * The MOMLUIObject wrapper is made once per view and cached on it, so repeated lookups return
	 * the same object.
	 */
	private static MOMLUIObject uiObjectOf(MOMLUIFrameLayout view) {
		if (view == null) {
			return null;
		}
		if (view.uiObject == null) {
			view.uiObject = new MOMLUIObject(view);
		}
		return view.uiObject;
	}

	public MOMLUIObject getRoot() {
		return uiObjectOf(root);
	}

	/**
	 * The element with this full id ("root.main.ok"), or with this id directly in the root
	 * container.
	 */
	public MOMLUIObject findUIObject(String id) {
		if (id == null) {
			return null;
		}
		// An id starting with "root" is treated as a full id from the root. Any other id is
		// searched under the root with findUIView, with all flags false and depth 0.
		MOMLUIFrameLayout view = id.startsWith("root") ? context.getUIManager().findRootLayout(id)
				: root.findUIView(id, false, false, false, 0);
		return uiObjectOf(view);
	}

	/**
	 * The script object registered under name ("application", "math", ...), or null.
	 */
	public MOMLObject findBaseObject(String name) {
		Object object = context.getObjectManager().findObject(name);
		// Each call makes a new MOMLObject wrapper around the found object.
		return object != null ? new MOMLObject(context, object) : null;
	}

	/**
	 * The status of the named license: its entry's status, "trial" or "fail".
	 */
	public String checkLicense(String name, int trialDays) {
		return context.getLicenseManager().getLicenseInfo(name, trialDays).getStatus();
	}

	public boolean registerObjectComponent(String className, String name, String base, Object userObj) {
		return context.getComponentManager().registerObjectEntry(className, name, base, userObj);
	}

	public boolean registerUIComponent(String className, String name, String base, Object userObj) {
		return context.getComponentManager().registerUiEntry(className, name, base, userObj);
	}

	/**
	 * MOMLView does not pass the class name on, so nothing can be named for removal; registered
	 * components stay and false is returned.
	 */
	public boolean unregisterObjectComponent() {
		return false;
	}

	public boolean unregisterUIComponent() {
		return false;
	}

	//--------------------------------------------------------------------------------
	// view events
	//--------------------------------------------------------------------------------

	/**
	 * The back key goes first to the controls of the action history (a shown popup, a web view
	 * with pages to go back to), then to the page shown before. Returns whether it was used;
	 * other keys are not.
	 */
	public boolean relayKeyEvent(int keyCode, KeyEvent event) {
		// Only the key-down of back is handled. Its key-up and all other keys return false, so the
		// activity handles them.
		if (keyCode != KeyEvent.KEYCODE_BACK || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		if (context.getActionHistoryManager().goBack()) {
			return true;
		}
		if (!history.isEmpty()) {
			String url = (String) history.remove(history.size() - 1);
			// currentUrl is cleared before loadUrl so the page being left is not pushed back onto
			// the history. Without this, back would bounce between the last two pages.
			currentUrl = null;
			loadUrl(url);
			return true;
		}
		return false;
	}

	/**
	 * The activity was resumed (true) or paused (false): GL surfaces and the background sound
	 * follow.
	 */
	public void onActivate(boolean show) {
		if (show) {
			context.surfaceManager.onResume();
			if (backgroundSoundManager != null) {
				// resumes only a sound that was paused
				backgroundSoundManager.play(null);
			}
		} else {
			context.surfaceManager.onPause();
			if (backgroundSoundManager != null) {
				backgroundSoundManager.pause();
			}
		}
	}

	/**
	 * The user is leaving the activity (true); the background sound pauses at once. The return
	 * (false) is followed by onActivate(true), which resumes it.
	 */
	public void userLeaveHint(boolean leaving) {
		if (leaving && backgroundSoundManager != null) {
			backgroundSoundManager.pause();
		}
	}

	/**
	 * A change of the display rotation starts the rotation of the application's ORIENTATION
	 * effect; the next layout of the view, at the new size, finishes it.
	 */
	public void onConfigurationChanged() {
		// Before init there is no context and no orientation manager.
		if (context == null) {
			return;
		}
		WindowManager wm = (WindowManager) momlView.getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		// Only a real change of rotation, say from 0 to 1, starts the effect. A configuration
		// change at the same rotation does nothing here.
		if (rotation != orientationManager.orientation) {
			// The flag is set before the strategy starts, so the layout that follows finishes the
			// rotation rather than laying the root out.
			rotationPending = true;
			orientationManager.onOrientationChanged(context.getApplicationInfo().getOrientationChangeEffect(), rotation);
		}
	}

	/**
	 * Lays the root out again when the view's size changed, finishing a pending rotation.
	 */
	public void onLayout(boolean changed) {
		if (root == null) {
			return;
		}
		int width = momlView.getWidth();
		int height = momlView.getHeight();
		// Layout calls at an unchanged size are ignored unless a rotation is waiting for one.
		if (width == layoutWidth && height == layoutHeight && !rotationPending) {
			return;
		}
		// The size is stored before the rotation branch, so a later layout at the same size is not
		// repeated.
		layoutWidth = width;
		layoutHeight = height;

		if (rotationPending) {
			rotationPending = false;
			// A finished rotation returns without the relayout below; the layout is left to the
			// orientation manager's finishStrategy.
			orientationManager.finishStrategy();
			return;
		}

		// Both the attribute and the layout value are set, so anything that reads or resolves the
		// layout sees the new size.
		String layout = rootLayout(width, height);
		root.setAttrValue("layout", layout);
		root.setLayoutValue(layout);

		ContainerResolver resolver = context.getUIManager();
		// Loading and resolving the containers run between beginUpdate and endUpdate, so the
		// resolver treats them as one update.
		resolver.beginUpdate();
		root.loadContainers(root);
		resolver.resolveContainers(root);
		resolver.endUpdate();
	}

	/**
	 * The view is gone: the page is taken down (its controls get onDestroy, its containers
	 * onUnLoad), the objects and the sound are released and the context is unregistered.
	 */
	public void onDetachedFromWindow() {
		if (context == null) {
			return;
		}
		// The order is the page first, then the objects, then the sound, and last the context's
		// registration.
		root.remove();
		context.getObjectManager().destroyObjects();
		if (backgroundSoundManager != null) {
			backgroundSoundManager.destroyObject();
			backgroundSoundManager = null;
		}
		MOMLContextManager.getInstance().removeMomlContext(context.getId());
	}
}
