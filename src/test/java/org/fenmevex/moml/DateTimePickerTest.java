/*
 * Loads a page with two date pickers and a time picker and checks that changes made on the Android
 * widgets reach the script, and that the script's datetime object sets the widget it names.
 */
package org.fenmevex.moml;

import android.widget.DatePicker;
import android.widget.TimePicker;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest {

	private MOMLView load() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("list/picker.xml"));
		waitFor(view, "root.date2");
		return view;
	}

	@Test
	public void chosenDateAndTimeReachTheScript() throws Exception {
		MOMLView view = load();
		assertEquals("2020-2-29", view.getRoot().runScript("root.date.year + '-' + root.date.month + '-' + root.date.day"));

		DatePicker date = (DatePicker) waitFor(view, "root.date").getCtrlView();
		// The widget counts months from 0, so 1 here is the script's month 2.
		assertEquals(1, date.getMonth());
		// Month 4 on the widget is read by the script as 5.
		date.updateDate(2024, 4, 17);
		TimePicker time = (TimePicker) waitFor(view, "root.time").getCtrlView();
		assertEquals(15, (int) time.getCurrentHour());
		time.setCurrentHour(9);
		assertEquals("2024-5-17|9:30 am", MOMLHelper.runFunction(view.getRoot(), "function.root.result"));
		// the other date picker of the screen keeps its own date
		assertEquals("2023-7-4", view.getRoot().runScript("root.date2.year + '-' + root.date2.month + '-' + root.date2.day"));
	}

	@Test
	public void datetimePickerObjectSetsThePickerItNames() throws Exception {
		MOMLView view = load();
		assertEquals("12", MOMLHelper.runFunction(view.getRoot(), "function.root.setByObject"));
		MOMLUIFrameLayout picker = waitFor(view, "root.date");
		DatePicker date = (DatePicker) picker.getCtrlView();
		assertEquals(2021, date.getYear());
		// Widget month 11 is the script's month 12.
		assertEquals(11, date.getMonth());
		assertEquals(24, date.getDayOfMonth());
	}
}
