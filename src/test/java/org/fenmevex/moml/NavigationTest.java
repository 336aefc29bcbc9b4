/*
 * Robolectric tests of a navigation control loaded from list/nav.xml. Script functions push, pop,
 * add and remove its items, each returning a text summary that the tests compare. After each
 * change, effects lets the main looper run through a second of scheduled time, so transitions
 * finish before visibilities are read.
 */
package org.fenmevex.moml;

import android.os.Looper;
import android.view.View;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static void effects() {
		// idleFor moves the looper clock forward, running delayed tasks that a plain idle would
		// leave queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void pagesArePushedAndPopped() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("list/nav.xml"));
		waitFor(view, "root.nav.home.one");
		MOMLUIObject root = view.getRoot();
		assertEquals("home", root.runScript("root.nav.selectedItem"));
		// canBack is false on the first item because nothing lies below it.
		assertEquals("false", root.runScript("root.nav.canBack()"));

		// push returns the new selected item and canBack, separated by a space.
		assertEquals("detail true", MOMLHelper.runFunction(root, "function.root.push"));
		waitFor(view, "root.nav.detail.two");
		effects();
		assertEquals(View.VISIBLE, waitFor(view, "root.nav.detail").getVisibility());
		// The previous item stays in the tree but is hidden as INVISIBLE, not removed.
		assertEquals(View.INVISIBLE, waitFor(view, "root.nav.home").getVisibility());

		// pop returns whether it moved, then the selected item and canBack.
		assertEquals("true home false", MOMLHelper.runFunction(root, "function.root.pop"));
		effects();
		assertEquals(View.VISIBLE, waitFor(view, "root.nav.home").getVisibility());
		assertEquals(View.INVISIBLE, waitFor(view, "root.nav.detail").getVisibility());
		// nothing above a top item
		assertEquals("false home false", MOMLHelper.runFunction(root, "function.root.pop"));
	}

	@Test
	public void itemsAddedAndRemovedByScript() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("list/nav.xml"));
		waitFor(view, "root.nav.home.one");
		MOMLUIObject root = view.getRoot();
		// The trailing space is part of the text the script function returns.
		assertEquals("deeper ", MOMLHelper.runFunction(root, "function.root.grow"));
		waitFor(view, "root.nav.deeper.one");
		effects();
		// the shown item goes with its parent, and the parent's parent is shown
		assertEquals("home ", MOMLHelper.runFunction(root, "function.root.prune"));
		effects();
		// prune leaves neither deeper nor detail in the tree.
		assertNull(view.findUIObject("root.nav.deeper"));
		assertNull(view.findUIObject("root.nav.detail"));
		assertEquals(View.VISIBLE, waitFor(view, "root.nav.home").getVisibility());
	}
}
