/*
 * Robolectric tests for the MOML list controls. Each test loads a page from the test resources
 * into a fresh MOMLView, waits for a named control and checks the rows its ListView shows. The
 * load helper hooks a UI object handler on the root so that every script event is recorded in
 * events, which the tests then search for taps and data source changes. Timing relies on waitFor
 * and settle from MomlLoaderTest, which pump the main looper while the page is parsed off it.
 */
package org.fenmevex.moml;

import android.widget.ListView;

import org.fenmevex.moml.component.DefaultUIObjectHandler;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUIList;
import org.fenmevex.moml.framework.pub.ui.MOMLUIList2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

	/**
	 * Events heard by the root handler, each formatted as its name followed by Arrays.toString of
	 * its arguments, e.g. "row[tapped]" or "changed[4.0]"; every test instance starts with an
	 * empty list.
	 */
	private final ArrayList<String> events = new ArrayList<String>();

	private MOMLView load(String page, String id) throws Exception {
		MOMLView view = newView();
		// The handler is registered before loading, so events raised while the page is first built
		// are also recorded; it still passes each event on to the default handling and returns
		// that result.
		view.addUIObjectHandler("root", new DefaultUIObjectHandler() {
			@Override
			public String onEvent(MOMLUIObject obj, String en, String... args) {
				events.add(en + Arrays.toString(args));
				return super.onEvent(obj, en, args);
			}
		});
		view.loadUrl(url(page));
		// waitFor returns once the control exists; settle then gives layout and posted work time
		// to finish, so row counts and sizes are stable when read.
		waitFor(view, id);
		settle();
		return view;
	}

	@Test
	public void listShowsARowPerRecordOfItsDataSource() throws Exception {
		MOMLView view = load("list/list.xml", "root.list");
		MOMLUIList list = (MOMLUIList) waitFor(view, "root.list");
		// The count is read through the script, which returns text, hence the string "3".
		assertEquals("records with show=1", "3", view.getRoot().runScript("root.list.dataSourceCount"));
		ListView listView = list.listView;
		// getChildCount counts only the rows the ListView has laid out; with three records and
		// room for all of them, it equals the record count.
		assertEquals(3, listView.getChildCount());
		// each row takes the height of the template without a condition
		assertEquals(120, listView.getChildAt(1).getHeight());
		assertEquals(120, listView.getChildAt(1).getTop());
		// Item indexes start at zero, so items[2] is the third row; bounds gives its child's place
		// relative to the whole MOMLView, not to the row.
		MOMLUIFrameLayout more = waitFor(view, "root.list.items[2].more");
		assertArrayEquals(new int[] { 0, 320, 240, 40 }, bounds(view, more));

		// Clicking the third row must reach the script, which raises an event named row with the
		// argument tapped.
		listView.getChildAt(2).performClick();
		assertTrue(events.toString(), events.contains("row[tapped]"));
	}

	@Test
	public void listBuiltByScriptIsRebuiltOnEachDataSource() throws Exception {
		MOMLView view = load("list/list.xml", "root.built");
		MOMLUIList built = (MOMLUIList) waitFor(view, "root.built");
		assertEquals("no data source, no rows", 0, built.listView.getChildCount());

		// The script function build is given the row count; calling it with 4 and then 2 shows
		// that the rows are replaced, not appended.
		MOMLHelper.runFunction(view.getRoot(), "function.root.build", 4);
		settle();
		assertEquals(4, built.listView.getChildCount());
		assertNotNull(view.findUIObject("root.built.items[3].cell"));

		MOMLHelper.runFunction(view.getRoot(), "function.root.build", 2);
		settle();
		assertEquals(2, built.listView.getChildCount());
		// childViews keeps only the second data source's rows, so its size drops from 4 to 2
		// instead of keeping the old entries.
		assertEquals("the rows of the first data source are gone", 2, built.childViews.size());
		assertNotNull(view.findUIObject("root.built.items[1].cell"));
		// The last two events come from the two rebuilds; the counts reach the handler as floating
		// values, so 4 is reported as 4.0.
		assertEquals(Arrays.asList("changed[4.0]", "changed[2.0]"), events.subList(events.size() - 2, events.size()));
	}

	@Test
	public void list2BuildsRowsFromTheMatchingLayoutAndReusesThem() throws Exception {
		MOMLView view = load("list/list2.xml", "root.l2");
		MOMLUIList2 list = (MOMLUIList2) waitFor(view, "root.l2");
		ListView listView = list.listView;
		// 400 px shows four rows of 100 px from the layout without a condition
		assertEquals(4, listView.getChildCount());
		assertEquals(100, listView.getChildAt(0).getHeight());
		assertNotNull(view.findUIObject("root.l2.items[0].c"));
		assertNull(view.findUIObject("root.l2.items[0].tall"));
		// Rows past the four that fit on screen are not built until they are scrolled to.
		assertNull("not shown yet", view.findUIObject("root.l2.items[4]"));

		// setSelection(4) brings row 4 into view, so the list has to build it, here from a row it
		// already made.
		listView.setSelection(4);
		settle();
		assertNotNull(view.findUIObject("root.l2.items[4].c"));
		// At most five row objects exist after the scroll, so a row leaving the screen is reused
		// rather than a new one being made for every position.
		assertTrue("rows are reused", list.childViews.size() <= 5);
	}
}
