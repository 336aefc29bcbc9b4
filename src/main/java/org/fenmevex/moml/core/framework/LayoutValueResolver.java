/*
 * Keeps a list of {type, target} pairs for each instance to handle the back key, and offers static
 * helpers with no per-call state: percent substitution in layout strings, effect-id lookup,
 * document-uri checks and calendar values. add, addAction and addHistory do the same thing. add
 * calls remove first, so a target appears at most once per type. The static methods share only the
 * PERCENT pattern and the EFFECTS table.
 */
package org.fenmevex.moml.core.framework;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Two jobs meet here.
 *
 * As MomlEngine's action history it keeps, newest last, the controls the back key goes to: a
 * "POPUP" when it is shown, a "WEBVIEW_PAGE" when its web view shows a page. The holder calls
 * goBack() when the back key is pressed.
 *
 * Its static methods turn layout values into numbers the script engine or Float.parseFloat
 * reads: "n%" stands for n percent of the parent's width (left, width and the left/right
 * margins and paddings, even indexes) or height (odd indexes), in the document units of the
 * view's container.
 *
 * It also gives the calendar control (MOMLUICalendar) its titles, holidays and weekday colours;
 * the month grid's counts come from ActionHistoryManager.
 */
public final class LayoutValueResolver {
	/**
	 * Matches an unsigned decimal followed by %, with spaces allowed before the %: "50%", ".5 %"
	 * and "12.25%" all match. A sign stays outside the match, so "-10%" becomes "-" followed by
	 * the converted number.
	 */
	private static final Pattern PERCENT = Pattern.compile("([0-9]*\\.?[0-9]+)\\s*%");

	/** Entries of {type, target}, the newest last. */
	private ArrayList entries = new ArrayList();

	/**
	 * The history is per context; the context itself is not needed.
	 */
	public LayoutValueResolver(MOMLContext context) {
	}

	//--------------------------------------------------------------------------------
	// action history
	//--------------------------------------------------------------------------------

	/**
	 * Records the target as the newest entry of its type; an entry already recorded moves to the
	 * top.
	 */
	public void add(String type, Object target) {
		// Removing first keeps a single entry per type and target, so re-adding moves the target
		// to the end instead of stacking copies. For example, [A, B] followed by add(A) gives [B,
		// A].
		remove(type, target);
		entries.add(new Object[] { type, target });
	}

	public void addAction(String type, Object target) {
		add(type, target);
	}

	public void addHistory(String type, MomlFrameLayoutBase view) {
		add(type, view);
	}

	public void remove(String type, Object target) {
		// Walks from the end so that removing index i does not shift entries not yet visited.
		// Types compare by equals and targets by identity. Stored types must not be null, because
		// equals is called on them.
		for (int i = entries.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) entries.get(i);
			if (entry[0].equals(type) && entry[1] == target) {
				entries.remove(i);
			}
		}
	}

	/**
	 * Offers the back key to the recorded controls, newest first: each still shown runs its
	 * "onBackKey" event (a popup closes its container, a web view goes back a page) and a true
	 * result ends the walk. Entries whose control is gone, hidden, or does not take the key are
	 * dropped on the way. Returns whether a control took the key.
	 */
	public boolean goBack() {
		// Each pass looks only at the newest entry. The loop ends when a control takes the key
		// (returning true) or when the list is empty.
		while (!entries.isEmpty()) {
			int last = entries.size() - 1;
			Object target = ((Object[]) entries.get(last))[1];

			// Targets that are not a BaseControl are never offered the key and are simply dropped.
			if (target instanceof BaseControl) {
				BaseControl control = (BaseControl) target;
				// The control must still be attached (superView set) and VISIBLE, and the event's
				// result counts only if MOMLMisc.isTrue accepts it. A control that takes the key
				// keeps its entry, so the next back press goes to it again.
				if (control.superView != null && control.getVisibility() == android.view.View.VISIBLE
						&& MOMLMisc.isTrue(control.fireEvent("onBackKey"))) {
					return true;
				}
			}
			// The event may have changed the history; drop this entry only if it is still there.
			if (last < entries.size() && ((Object[]) entries.get(last))[1] == target) {
				entries.remove(last);
			}
		}
		return false;
	}

	//--------------------------------------------------------------------------------
	// layout values
	//--------------------------------------------------------------------------------

	/**
	 * The parent's width (even index) or height (odd index) in the units of the view's layout
	 * values.
	 */
	private static float parentSize(MOMLUIFrameLayout view, int index) {
		// A view without a parent gives a base of 0, so every percent resolves to 0.
		MOMLUIFrameLayout parent = view.getParentView();
		if (parent == null) {
			return 0;
		}
		// ctrlLayoutValues slot 2 is the parent's width and slot 3 its height. Indexes 0, 2, 4 …
		// pick the width and 1, 3, 5 … the height.
		int slot = index % 2 == 0 ? 2 : 3;
		float ratio = view.getTypeRatio(slot);
		// Dividing the parent's value by the view's ratio for that slot gives document units; a
		// zero ratio gives 0 instead of infinity. Example: a parent width of 640 with a ratio of 2
		// gives 320.
		return ratio != 0 ? parent.ctrlLayoutValues[slot] / ratio : 0;
	}

	private static String formatNumber(float value) {
		// Locale.US keeps the decimal point a dot, and %f gives six decimals, so 12.5 becomes
		// "12.500000". The output never contains dollar signs or backslashes, which
		// appendReplacement would treat specially.
		return String.format(Locale.US, "%f", value);
	}

	private static String replacePercents(String value, MOMLUIFrameLayout view, int index) {
		// Strings without % are returned untouched and skip the regex; null stays null.
		if (value == null || value.indexOf('%') < 0) {
			return value;
		}
		Matcher m = PERCENT.matcher(value);
		StringBuffer sb = new StringBuffer();
		// Computed once per call, since every percent in one value refers to the same parent size.
		float base = parentSize(view, index);
		while (m.find()) {
			float percent = Float.parseFloat(m.group(1));
			// Every match is replaced, not just the first. With a base of 320, "50% - 10" becomes
			// "160.000000 - 10".
			m.appendReplacement(sb, formatNumber(base * percent / 100));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * A script layout value made ready for the script engine.
	 */
	public static String resolve(String script, MOMLUIFrameLayout view, int layoutType) {
		// resolve and resolveExpression behave the same: they replace only the percents and leave
		// the rest of the script to the engine. layoutType serves as the index that picks width or
		// height.
		return replacePercents(script, view, layoutType);
	}

	public static String resolveExpression(String script, MOMLUIFrameLayout view, int layoutType) {
		return replacePercents(script, view, layoutType);
	}

	/**
	 * A plain layout value ("12", "50%") as a number string.
	 */
	public static String resolveNumber(String value, MOMLUIFrameLayout view, int layoutType) {
		if (value == null) {
			return null;
		}
		// Only this path trims the value; resolve passes the script on unchanged.
		return replacePercents(value.trim(), view, layoutType);
	}

	/**
	 * A font size in pixels: the value in document units times the container's height ratio, or
	 * -1 when the value is not a number.
	 */
	public static float resolveSize(String value, MOMLUIFrameLayout view) {
		if (value == null) {
			return -1;
		}
		// Index 3 always measures percents against the parent's height, whatever the attribute is.
		String number = replacePercents(value.trim(), view, 3);
		if (!ValueChecker.isNumber(number)) {
			return -1;
		}
		// Example: "50%" with a parent height of 40 units gives "20.000000", and a height ratio of
		// 1.5 turns that into 30 pixels. Text that ValueChecker.isNumber rejects has already
		// returned -1.
		return Float.parseFloat(number.trim()) * view.getParentHeightRatio();
	}

	public static float resolveFloat(String value, MOMLUIFrameLayout view) {
		return resolveSize(value, view);
	}

	//--------------------------------------------------------------------------------
	// animation effects and document uris
	//--------------------------------------------------------------------------------

	/** {type, effect name, effect id} of the animation object's effects */
	private static final Object[][] EFFECTS = {
		{ "fly", "in", AnimationEffect.FLY_IN }, { "fly", "ins", AnimationEffect.FLY_IN_SCALE },
		{ "fly", "out", AnimationEffect.FLY_OUT }, { "fly", "outs", AnimationEffect.FLY_OUT_SCALE },
		{ "poly", "in", AnimationEffect.POLY_IN }, { "poly", "ins", AnimationEffect.POLY_IN_SHAPE },
		{ "poly", "out", AnimationEffect.POLY_OUT }, { "poly", "outs", AnimationEffect.POLY_OUT_SHAPE },
		{ "show", "fade", AnimationEffect.SHOW_FADE }, { "show", "zoom", AnimationEffect.SHOW_ZOOM },
		{ "show", "slideLeft", AnimationEffect.SHOW_SLIDE_LEFT }, { "show", "slideRight", AnimationEffect.SHOW_SLIDE_RIGHT },
		{ "show", "slideTop", AnimationEffect.SHOW_SLIDE_TOP }, { "show", "slideBottom", AnimationEffect.SHOW_SLIDE_BOTTOM },
		{ "hide", "fade", AnimationEffect.HIDE_FADE }, { "hide", "zoom", AnimationEffect.HIDE_ZOOM },
		{ "hide", "slideLeft", AnimationEffect.HIDE_SLIDE_LEFT }, { "hide", "slideRight", AnimationEffect.HIDE_SLIDE_RIGHT },
		{ "hide", "slideTop", AnimationEffect.HIDE_SLIDE_TOP }, { "hide", "slideBottom", AnimationEffect.HIDE_SLIDE_BOTTOM },
	};

	/**
	 * The id of an effect of the animation object (see AnimationEffect) by its type ("fly",
	 * "poly", "rotate", "show", "hide") and name ("in", "fade", ...; none for "rotate"), ignoring
	 * case; 0 when there is no such effect.
	 */
	public static int resolveEffect(String type, String effect) {
		// Rotate is checked first and ignores the effect name, so "ROTATE" with any effect, even
		// null, gives ROTATE.
		if ("rotate".equalsIgnoreCase(type)) {
			return AnimationEffect.ROTATE;
		}
		// A linear scan. A null type or effect never matches, because equalsIgnoreCase(null) is
		// false, so the result is 0. Example: ("Show", "FADE") matches the row {"show", "fade"}
		// and returns SHOW_FADE.
		for (int i = 0; i < EFFECTS.length; i++) {
			if (((String) EFFECTS[i][0]).equalsIgnoreCase(type) && ((String) EFFECTS[i][1]).equalsIgnoreCase(effect)) {
				return ((Integer) EFFECTS[i][2]).intValue();
			}
		}
		return 0;
	}

	/**
	 * Whether the uri names a document of a documents provider: content://authority/document/id
	 * or content://authority/tree/treeId/document/id.
	 */
	public static boolean isDocumentUri(Uri uri) {
		// Null uris are not documents, and neither is any uri whose scheme is not "content",
		// compared without case.
		if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		List<String> segments = uri.getPathSegments();
		// Example: the path /document/42 has the segments [document, 42] and passes.
		// /tree/7/document/42 has four segments, with tree first and document third. Any other
		// count fails.
		if (segments.size() == 2) {
			return "document".equals(segments.get(0));
		}
		return segments.size() == 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2));
	}

	public static String getDocumentId(Uri uri) {
		return DocumentsContract.getDocumentId(uri);
	}

	//--------------------------------------------------------------------------------
	// calendar
	//--------------------------------------------------------------------------------

	/**
	 * The number of days of the month before the calendar's month: the leading cells of a month
	 * grid count up to it. The calendar itself is not changed.
	 */
	public static int getFirstWeekdayIndex(Calendar calendar) {
		// Working on a clone leaves the caller's calendar as it was. normalize runs on the copy
		// before it steps back one month, and the result is the day count of that earlier month.
		Calendar before = (Calendar) calendar.clone();
		ActionHistoryManager.normalize(before);
		before.add(Calendar.MONTH, -1);
		return ActionHistoryManager.daysInMonth(before);
	}

	/**
	 * The calendar's year and month as a calendar title, for example "2024.03".
	 */
	public static String formatTitle(Calendar calendar) {
		// The month is zero-padded to two digits, and the year is printed as a plain integer with
		// Locale.US digits.
		return String.format(Locale.US, "%d.%02d", ActionHistoryManager.year(calendar), ActionHistoryManager.month(calendar));
	}

	/**
	 * The first row of HolidayTable that falls on the day: a solar row on month and day (month
	 * from 1), a lunar row on the lunar month and day the data source holds for that day
	 * (fields 5 and 6). null when none does.
	 */
	public static Holiday resolveHoliday(int day, int month, CalendarDataSource lunarDate) {
		Holiday[] holidays = HolidayTable.HOLIDAYS;
		for (int i = 0; i < holidays.length; i++) {
			Holiday holiday = holidays[i];
			// Rows with date types other than 1 and 2 never match. When several rows fall on the
			// same day, table order decides which is returned.
			if (holiday.getDateType() == 1) {
				if (holiday.getMonth() == month && holiday.getDay() == day) {
					return holiday;
				}
			} else if (holiday.getDateType() == 2) {
				// lunarDate is read only when a type 2 row is reached, and it is read again for
				// each such row. So it must not be null if such a row comes before a match.
				if (holiday.getMonth() == lunarDate.get(5) && holiday.getDay() == lunarDate.get(6)) {
					return holiday;
				}
			}
		}
		return null;
	}

	/**
	 * Text colour of a weekday, 0 Sunday to 6 Saturday: Sunday in the holiday colour, Saturday in
	 * blue, the other days in dark grey (the colours of CalendarLayout).
	 */
	public static int weekdayColor(int dayOfWeek) {
		// Any value outside 0 to 6 falls through to the grey used for the ordinary weekdays.
		if (dayOfWeek == 0) {
			return 0xffe66060;
		}
		if (dayOfWeek == 6) {
			return 0xff4481c5;
		}
		return 0xff3f3f48;
	}
}
