package com.rennovan.lip.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void jsonParserReadsResultKeyAndGivesEmptyOtherwise() {
		String reply = "{\"Result\":{\"isSuccess\":\"01\",\"point\":\"30\"}}";
		assertEquals("30", Util.jsonParser(reply, "Result", "point"));
		assertEquals("", Util.jsonParser(reply, "Result", "missing"));
		assertEquals("", Util.jsonParser("not json", "Result", "point"));
	}

	@Test
	public void splitTakesDelimiterLiterally() {
		assertArrayEquals(new String[] { "k", "from", "a.b" }, Util.split("k^from^a.b", "^"));
		assertArrayEquals(new String[] { "k", "", "" }, Util.split("k^^", "^"));
	}

	@Test
	public void trimTreatsNullAsEmpty() {
		assertEquals("", Util.trim(null));
		assertEquals("a b", Util.trim("  a b "));
	}
}
