/*
 * Loads a page whose data sources come from XML and from JSON. It reads them through the page's
 * value, node and group functions, which take a data source id and, for value and node, an XPath.
 */
package org.fenmevex.moml;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.fenmevex.moml.ScriptObjectsTest.shownError;
import static org.junit.Assert.*;

/** A page's DATASOURCELIST loaded from XML and from JSON, read by its layouts and scripts. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

	private MOMLView view;

	private String run(String function, Object... args) {
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function, args);
	}

	private void load() throws Exception {
		view = newView();
		view.loadUrl(url("data/page.xml"));
		waitFor(view, "root.entries");
	}

	@Test
	public void pageIsFilledFromXmlAndJsonDataSources() throws Exception {
		load();
		// ages 30 + 45 and three feed entries, at twice the design size
		assertEquals(150, bounds(view, waitFor(view, "root.ages"))[2]);
		assertEquals(60, bounds(view, waitFor(view, "root.entries"))[2]);

		// XPath positions count from 1, so PERSON[2] is the second person. root.feed and feed name
		// the same source.
		assertEquals("Lee", run("value", "people", "/PEOPLE/PERSON[2]/@name"));
		assertEquals("qualified id", "third", run("value", "root.feed", "/DATA/feed/entries[3]/text"));
		assertEquals("<PERSON name=\"Kim\" age=\"30\"/>", run("node", "people", "/PEOPLE/PERSON[1]"));
		// group gives the JSON source back as XML, with a ROW element around each group of
		// entries.
		assertEquals("<DATA><ROW><entries><id>1</id><text>first</text></entries><entries><id>2</id><text>second</text></entries></ROW>"
				+ "<ROW><entries><id>3</id><text>third</text></entries></ROW></DATA>", run("group", "feed"));
	}

	@Test
	public void dataSourceThatDoesNotParseIsReportedAndLeftEmpty() throws Exception {
		load();
		// The broken source is reported through the shown error. Every read of it, or of an id
		// that does not exist, gives an empty string.
		String error = shownError();
		assertTrue(error, error.startsWith("[xml.parse]") && error.contains("broken.xml"));
		assertEquals("", run("value", "broken", "/PEOPLE/PERSON/@name"));
		assertEquals("", run("value", "unknown", "/PEOPLE"));
		assertEquals("", run("group", "broken"));
	}
}
