/*
 * Starts a page activity and checks the script objects that front device services: date, GPS,
 * light sensor, telephony, sound, animation, contacts and the system popup. Each test first sets
 * up the Robolectric shadow behind a service, such as provider state, a sensor, media info or a
 * content provider, then starts the activity and compares what the page's script functions return.
 * Time-driven behaviour is stepped with idle, which moves the main looper's clock forward by the
 * given milliseconds and runs what falls due.
 */
package org.fenmevex.moml;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import org.fenmevex.moml.MomlActivityTest.PageActivity;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.object.MOMLDate;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;

import static org.fenmevex.moml.MomlActivityTest.*;
import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceObjectsTest {

	private PageActivity activity;

	/** The permissions the platform knows, and that the user has granted. */
	@Before
	public void grantPermissions() {
		// Granted before each test, so the location and phone-state reads are allowed.
		grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}

	private void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void dateIsSetFormattedAndCounted() throws Exception {
		activity = start();
		assertEquals("10/02/2024 Saturday 2024-03-01 20", run(activity, "dateText"));
	}

	@Test
	public void holidaysFollowTheSolarAndTheLunarCalendar() throws Exception {
		activity = start();
		MOMLDate date = (MOMLDate) MOMLContextManager.getInstance().findMomlContext(activity.getMomlView())
				.getObjectManager().findObject("date");
		// The format set here must match the date strings passed to the calls below.
		date.setFormat("yyyy-MM-dd");
		// isHoliday gives 1 for a holiday and 0 otherwise; solar holidays, lunar ones mapped onto
		// their solar dates, and Sundays all count.
		assertEquals("Children's Day", 1, date.isHoliday("2026-05-05"));
		assertEquals("lunar new year", 1, date.isHoliday("2025-01-29"));
		assertEquals("its second day", 1, date.isHoliday("2025-01-30"));
		// The lunar new year holiday covers its first two days here; the day after is ordinary.
		assertEquals("lunar 1/3", 0, date.isHoliday("2025-01-31"));
		assertEquals("Chuseok, lunar 8/15", 1, date.isHoliday("2025-10-06"));
		assertEquals("a Sunday", 1, date.isHoliday("2025-07-20"));
	}

	@Test
	public void daysAreCountedInTheLocalZoneAndUnreadableDatesGiveNothing() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched for this test and restored in finally, so other tests keep
		// theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			activity = start();
			MOMLDate date = (MOMLDate) MOMLContextManager.getInstance().findMomlContext(activity.getMomlView())
					.getObjectManager().findObject("date");
			date.setFormat("yyyy-MM-dd HH:mm");
			// Two times on the same local day differ by 0 days.
			assertEquals("morning and noon of one day", 0, date.diffDay("2024-01-01 08:00", "2024-01-01 12:00"));
			// An unreadable date gives an empty string or 0 instead of an error.
			assertEquals("", date.getWeekDay("someday"));
			assertEquals("", date.getMonthStr("someday"));
			assertEquals(0, date.isHoliday("someday"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void gpsGivesTheFixOfTheLocationManager() throws Exception {
		activity = start();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With the GPS and network providers on, start reports enabled; before any fix the
		// position reads 0,0.
		assertEquals("enabled", run(activity, "gpsStart"));
		assertEquals("0,0", run(activity, "gpsFix"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// A short idle lets the location update reach the object's listener on the main looper.
		idle(10);
		assertEquals("37.5,127.25", run(activity, "gpsFix"));
	}

	@Test
	public void gpsStartsOnceAProviderIsTurnedOn() throws Exception {
		activity = start();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is turned off, so start reports disabled.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		assertEquals("disabled", run(activity, "gpsStart"));
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The clock moves on 3100 ms after the network provider comes on; the fix sent next must
		// still reach the object, so it has to begin listening within that time.
		idle(3100);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(1.5);
		fix.setLongitude(2.5);
		shadowOf(lm).simulateLocation(fix);
		idle(10);
		assertEquals("1.5,2.5", run(activity, "gpsFix"));
	}

	@Test
	public void lightSensorCallsTheUpdateFunction() throws Exception {
		// The light sensor is registered before the activity starts, so the page's watch finds it
		// with its name and maximum range.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(light).setName("ambient");
		shadowOf(light).setMaximumRange(1000);
		shadowOf(sm).addSensor(light);
		activity = start();
		assertEquals("ambient 1000", run(activity, "lightWatch"));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
				.setValues(new float[] { 320 }).build());
		// One event with value 320 reaches the page's update function.
		assertEquals("320lx/320", run(activity, "lightNow"));
	}

	@Test
	public void telephonyValuesComeFromTheTelephonyManager() throws Exception {
		// Every value is set before start; the result lists operator, country, phone type, network
		// type, cell id over area code, then device id.
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("TestNet");
		shadowOf(tm).setSimCountryIso("kr");
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(310, 4711);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setDeviceId("356938035643809");
		activity = start();
		assertEquals("TestNet kr GSM LTE 4711/310 356938035643809", run(activity, "phone"));
	}

	@Test
	public void soundPlaysAndRunsItsEndScript() throws Exception {
		String path = new File(DeviceObjectsTest.class.getResource("/moml/device/beep.wav").toURI()).getPath();
		// The shadow player is told the file lasts 500 ms, so idling 600 ms runs playback to its
		// end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
		activity = start();
		String id = run(activity, "playSound");
		// Right after start the sound plays and no end script has run; after the end the state is
		// false and the end script has run.
		assertEquals("true ", run(activity, "soundState", id));
		idle(600);
		assertEquals("false done", run(activity, "soundState", id));
	}

	@Test
	public void soundThatCannotBeOpenedGivesNoIdAndReportsIt() throws Exception {
		activity = start();
		// A sound that cannot be opened gives the id -1; the error appears later as an alert whose
		// message begins with its key.
		assertEquals("-1", run(activity, "playMissing"));
		idle(1000);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("[sound.fileNotFound]"));
	}

	@Test
	public void animationShowsAndFliesOut() throws Exception {
		activity = start();
		MOMLUIFrameLayout box = waitFor(activity.getMomlView(), "root.box");
		assertEquals(View.INVISIBLE, box.getVisibility());

		run(activity, "showBox");
		// Showing waits for a layout pass, so the box stays invisible until the looper runs.
		assertEquals("the effect waits for the next layout pass", View.INVISIBLE, box.getVisibility());
		idle(400);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("yes", userVariable(activity, "shown"));
		// No animation is left on the box once it has ended.
		assertNull("ended", box.getAnimation());

		run(activity, "flyOutBox");
		idle(300);
		assertEquals("yes", userVariable(activity, "flown"));
		// The fly-out ends with the box hidden.
		assertEquals("hidden when it has flown out", View.INVISIBLE, box.getVisibility());
	}

	/** The contacts of the phone. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// Only a query for Kim gives rows, passed as a LIKE pattern in the third selection
			// argument. Each row is contact id, name, MIME type, value and type; rows of one id
			// form one CONTACT element.
			if (args.length == 3 && args[2].equals("%Kim%")) {
				// Type 2 is mobile for a phone and work for an email, type 1 home for a phone, as
				// the expected XML shows.
				c.addRow(new Object[] { 3, "Kim & Lee", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "010-1234", 2 });
				c.addRow(new Object[] { 3, "Kim & Lee", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "kim@example.com", 2 });
				c.addRow(new Object[] { 5, "Kim", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "02-555", 1 });
			}
			// Any other query gives an empty cursor with the asked columns.
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsAreReadAsXml() throws Exception {
		// Registers the provider under the contacts authority before the page reads contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		activity = start();
		// Both rows of contact 3 merge into one element, and the ampersand in its name is escaped.
		assertEquals("<CONTACTS><CONTACT id=\"3\" name=\"Kim &amp; Lee\"><PHONE type=\"mobile\" value=\"010-1234\"/>"
				+ "<EMAIL type=\"work\" value=\"kim@example.com\"/></CONTACT>"
				+ "<CONTACT id=\"5\" name=\"Kim\"><PHONE type=\"home\" value=\"02-555\"/></CONTACT></CONTACTS>",
				run(activity, "contacts", "Kim"));
		// No match still gives the outer CONTACTS element.
		assertEquals("<CONTACTS></CONTACTS>", run(activity, "contacts", "Park"));
	}

	@Test
	public void systemPopupButtonRunsItsScript() throws Exception {
		activity = start();
		run(activity, "popup");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		// Pressing the negative button and running the looper runs that button's script, which
		// sets answer.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no", userVariable(activity, "answer"));
	}
}
