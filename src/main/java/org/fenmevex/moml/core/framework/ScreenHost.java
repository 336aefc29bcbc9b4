/*
 * The calls the engine makes on its host view. They give the MOMLView, the root container under
 * three getters, object handlers by full id, page history and navigation, and the background sound
 * manager.
 */
package org.fenmevex.moml.core.framework;

import java.util.List;

import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLBackgroundSoundManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * What the engine asks of the view that hosts it (MomlEngine.getMomlViewInternal()); implemented
 * by MomlViewHolder.
 */
public interface ScreenHost {
	/**
	 * The hosted MOMLView.
	 */
	MOMLView getMomlView();

	/** The root container, id "root". */
	MOMLUIContainer getRootContainer();

	/** Same as getRootContainer. */
	MOMLUIContainer getContainer();

	/** Same as getRootContainer. */
	MOMLUIFrameLayout getRootView();

	/** The handler added for the element with this full id, or null. */
	MOMLUIObjectHandler getUIObjectHandler(String fullId);

	/** Urls of the pages shown before the current one, oldest first; the back key returns to them. */
	List getHistory();

	/** Shows the page at url in the root container. */
	void loadUrl(String url);

	/**
	 * The url of the page shown now; getHistory holds the pages before it.
	 */
	String getCurrentUrl();

	/** Null until an application is loaded. */
	MOMLBackgroundSoundManager getBackgroundSoundManager();
}
