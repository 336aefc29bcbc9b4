/*
 * Loads list/tabs.xml, finds the two tabs in the bar by id and checks that the default tab starts
 * selected and that the tabs sit side by side in the bar. Clicking the second tab must deselect
 * the first, select the second and its image, and replace page "one" under "root.page" with page
 * "two", which the test waits for before checking.
 */
package org.fenmevex.moml;

import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUITab;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

	@Test
	public void clickingATabSelectsItAloneAndRunsItsOnClick() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("list/tabs.xml"));
		waitFor(view, "root.page.one");
		MOMLUIFrameLayout bar = waitFor(view, "root.bar");
		MOMLUITab home = (MOMLUITab) bar.findUIViewById("home", false);
		MOMLUITab chat = (MOMLUITab) bar.findUIViewById("chat", false);
		assertTrue("defaultTab", home.getSelected());
		// the tabs share the bar
		assertArrayEquals(new int[] { 160, 720, 160, 80 }, bounds(view, chat));

		chat.performClick();
		waitFor(view, "root.page.two");
		assertFalse(home.getSelected());
		assertTrue(chat.getSelected());
		assertTrue(chat.getImg().isSelected());
		// The earlier page is removed from the tree, not merely hidden.
		assertNull(view.findUIObject("root.page.one"));
	}
}
