/*
 * Static helpers. Most compute the cells of a month grid with weeks starting on Sunday from a
 * Calendar: days in the month, leading blank cells and trailing blank cells. normalize pins a
 * calendar to the first of its month before month steps. createFallbackManager builds a
 * ResFallbackManager from the conventional expansion-file paths of the app package.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Month grid helpers for the calendar adapter. Weeks start on Sunday.
 */
public final class ActionHistoryManager {
	private ActionHistoryManager() {
	}

	/**
	 * The fallback over the app's expansion files <external>/Android/obb/<package>/main.<mainVersion>.<package>.obb
	 * and patch.<patchVersion>.<package>.obb (a version of 0 or less leaves that file out).
	 */
	public static ResFallbackManager createFallbackManager(Context context, int mainVersion, int patchVersion) throws IOException {
		String pkg = context.getPackageName();
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
		// The paths are only built; whether the files exist is not checked here, and a version of
		// 0 or less becomes null.
		File main = mainVersion > 0 ? new File(dir, "main." + mainVersion + "." + pkg + ".obb") : null;
		File patch = patchVersion > 0 ? new File(dir, "patch." + patchVersion + "." + pkg + ".obb") : null;
		return new ResFallbackManager(main, patch);
	}

	public static int daysInMonth(Calendar calendar) {
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static int year(Calendar calendar) {
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * The month from 1 (January) to 12.
	 */
	public static int month(Calendar calendar) {
		return calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * Grid cells before the first day of the month: 0 when it falls on a Sunday, 6 on a Saturday.
	 * The calendar itself is not changed.
	 */
	public static int startOffset(Calendar calendar) {
		// Works on a clone, so the caller's day of month is kept.
		Calendar first = (Calendar) calendar.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives 0 to 6.
		return first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/**
	 * Cells after the last day that fill its week, so the grid ends on a Saturday. For example a
	 * month starting on Wednesday (offset 3) with 30 days ends on a Friday and needs 2.
	 */
	public static int trailingCells(Calendar calendar, int daysInMonth) {
		// The outer % 7 turns a full last week into 0 instead of 7. Example: offset 6 with 31 days
		// gives 37 % 7 = 2, so 5 cells.
		return (7 - (startOffset(calendar) + daysInMonth) % 7) % 7;
	}

	/**
	 * Moves the calendar to the first day of its month, so later month steps never skip a short
	 * month (31 January plus one month would otherwise land in March).
	 */
	public static void normalize(Calendar calendar) {
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar.set only marks the fields; getTimeInMillis makes the calendar recompute them
		// now, before any later add.
		calendar.getTimeInMillis();
	}
}
