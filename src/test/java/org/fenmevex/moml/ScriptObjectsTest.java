/*
 * Runs the functions of one page of data script objects through MOMLHelper.runFunction and checks
 * the strings they return, along with the files and error dialogs they leave behind. run loads the
 * page lazily into the view field, and JUnit makes a fresh instance per test, so each test starts
 * from a newly loaded page. dataPath resolves the application's data directory through the context
 * manager, so tests can look for files the scripts wrote. shownError drains the main looper, then
 * reads and resets the latest Robolectric dialog. savedVariableSurvivesReload empties
 * MOMLSaveVariable's static cache by reflection before reloading, so the value can only come back
 * from disk.
 */
package org.fenmevex.moml;

import android.app.AlertDialog;
import android.os.Looper;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLSaveVariable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The data script objects (string, math, base64, json, xpath, xslt, xmlProcessing, db, file, saveVariable) as a page's scripts use them. */
@RunWith(RobolectricTestRunner.class)
public class ScriptObjectsTest {

	/**
	 * Null until the first load; run checks it so the page is loaded once per test unless load is
	 * called again.
	 */
	private MOMLView view;

	/**
	 * Each call replaces view with a new one and waits until the page's "root.w" object exists, so
	 * scripts never run against a half-built page.
	 */
	private MOMLUIObject load() throws Exception {
		view = newView();
		view.loadUrl(url("data/objects.xml"));
		waitFor(view, "root.w");
		return view.getRoot();
	}

	private String run(String function, Object... args) throws Exception {
		if (view == null)
			load();
		// Arguments pass through unchanged, so a test can hand over ints or strings; the name gets
		// the "function.root." prefix.
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function, args);
	}

	/** The message of the error dialog shown since the last call, or null. */
	static String shownError() {
		// Dialogs are posted to the main looper, so it is idled before the latest one is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Clearing it makes the next call return null unless a new dialog has appeared in between.
		ShadowAlertDialog.reset();
		return dialog != null ? shadowOf(dialog).getMessage().toString() : null;
	}

	private String dataPath() {
		// Callers append relative names such as "database.db" straight onto this value without
		// adding a separator.
		return MOMLContextManager.getInstance().findMomlContext(view).getApplicationInfo().getDataPath();
	}

	@Test
	public void stringSplitAndReplacedSummedAndBase64BothWays() throws Exception {
		assertEquals("BoB|3|9.5", run("text", "a,bob,c"));
		assertEquals("aGkgdGhlcmU=|hi there", run("base64Both", "hi there"));
	}

	@Test
	public void jsonBecomesXmlThatXpathReads() throws Exception {
		String json = "{\"items\":[{\"name\":\"pen\",\"price\":2},{\"name\":\"ink\",\"price\":3.5}],"
				+ "\"ok\":true,\"note\":null,\"1st\":\"a<b\"}";
		// XPath positions count from 1, so items[2] is the second array entry.
		assertEquals("ink", run("jsonPath", json, "/DATA/items[2]/name"));
		// The sum reads both price elements: 2 + 3.5 gives 5.5.
		assertEquals("5.5", run("jsonPath", json, "sum(/DATA/items/price)"));
		// Per the expected text, each array entry repeats the member's element, null becomes an
		// empty element, a key that starts with a digit gets a leading underscore, and '<' is
		// escaped.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATA><items><name>pen</name><price>2</price></items>"
				+ "<items><name>ink</name><price>3.5</price></items><ok>true</ok><note></note><_1st>a&lt;b</_1st></DATA>",
				run("json", json));
		// items of arrays that are no member
		assertTrue(run("json", "[1,[2,3]]").endsWith("<DATA><item>1</item><item><item>2</item><item>3</item></item></DATA>"));
	}

	@Test
	public void jsonThatDoesNotParseGivesEmptyData() throws Exception {
		String empty = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATA></DATA>";
		// Both incomplete JSON and JSON followed by trailing text give the same empty DATA
		// document rather than an error.
		assertEquals(empty, run("json", "{\"a\":"));
		assertEquals(empty, run("json", "{} trailing"));
		// An XPath that does not parse gives an empty string.
		assertEquals("", run("jsonPath", "{\"a\":1}", "/DATA/["));
	}

	@Test
	public void xsltTransformsWithItsParameters() throws Exception {
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:param name=\"who\"/>"
				+ "<xsl:template match=\"/\">Hi <xsl:value-of select=\"p/n\"/>, <xsl:value-of select=\"$who\"/></xsl:template>"
				+ "</xsl:stylesheet>";
		// The name comes from the input document, and the $who value is supplied by the page's
		// transform function.
		assertEquals("Hi Kim, you", run("transform", "<p><n>Kim</n></p>", xsl));
		// A stylesheet cut short yields an empty string.
		assertEquals("", run("transform", "<p/>", "<xsl:stylesheet"));
	}

	@Test
	public void xmlProcessingGroupsElements() throws Exception {
		// With a size of 2, three items split into rows of 2 and 1; a size of 0 puts every item
		// into a single group.
		assertEquals("<LIST><ROW><ITEM>a</ITEM><ITEM>b</ITEM></ROW><ROW><ITEM>c</ITEM></ROW></LIST>", run("group", 2, "ROW"));
		assertEquals("<LIST><ALL><ITEM>a</ITEM><ITEM>b</ITEM><ITEM>c</ITEM></ALL></LIST>", run("group", 0, "ALL"));
		assertEquals("group name that is no XML name", "", run("group", 2, "1row"));
	}

	@Test
	public void dbTableWrittenAndQueried() throws Exception {
		assertEquals("2:2:lee:2:<DATA><ROW><name>lee</name><n>1</n></ROW><ROW><name>kim</name><n>2</n></ROW></DATA>",
				run("table"));
		// The table's writes leave a file named database.db in the application's data directory.
		assertTrue(new File(dataPath() + "database.db").isFile());
	}

	@Test
	public void badSqlIsReportedAndClearsTheResult() throws Exception {
		run("table");
		// Because the invalid statement yields "0", an error does not leave the previous query's
		// rows behind.
		assertEquals("0", run("sql", "SELEKT name FROM t"));
		String error = shownError();
		// The message is passed as the assertion text, so a failure shows what was reported.
		assertTrue(error, error.startsWith("[script.exceptionInFunction]"));
		assertEquals("statements without rows leave none", "0", run("sql", "DELETE FROM t"));
	}

	@Test
	public void fileWrittenReadCopiedAndListed() throws Exception {
		String path = "storage:notes/a.txt";
		assertEquals("true|h\u00e9llo|6|true", run("writeRead", path, "h\u00e9llo"));
		assertTrue(new File(dataPath() + "notes/a.txt.bak").isFile());
		String list = run("dir", "storage:notes/");
		// Listed paths carry the "storage:" scheme followed by the absolute data path.
		assertTrue(list, list.contains("path=\"storage:" + dataPath() + "notes/a.txt\""));
		assertFalse("only .txt", list.contains(".bak"));

		// The read completes later, so settle lets its callback run before got reports the stored
		// outcome.
		run("readLater", path);
		settle();
		assertEquals("true:h\u00e9llo", run("got"));
	}

	@Test
	public void missingFileReadsEmpty() throws Exception {
		assertEquals("", run("dir", "storage:none/"));
		run("readLater", "storage:notes/none.txt");
		settle();
		assertEquals("false:", run("got"));
		// Here the file object is called directly rather than through a page function; a missing
		// file has size -1.
		assertEquals("-1", MOMLHelper.runFunction(view.getRoot(), "file.size", "storage:notes/none.txt"));
	}

	@Test
	public void savedVariableSurvivesReload() throws Exception {
		run("save", "kept 1");
		// written 100 ms after the change
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(new File(dataPath() + "saveVariable.dat").isFile());

		// A new process starts without the values read before.
		Field cache = MOMLSaveVariable.class.getDeclaredField("cache");
		cache.setAccessible(true);
		((Map) cache.get(null)).clear();
		// Reloading creates a new page, so the value must be read from saveVariable.dat.
		load();
		assertEquals("kept 1", run("saved"));
	}
}
