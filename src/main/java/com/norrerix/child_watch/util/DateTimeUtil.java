/*
 * Converts between the app's "yyyy-MM-dd HH:mm:ss" text and dates in the device's default time
 * zone. Each call builds its own SimpleDateFormat, so no formatter is shared between threads. A
 * parse failure becomes a fallback value, either 0 or the input text, instead of an exception.
 */
package com.norrerix.child_watch.util;

import android.content.Context;

import com.norrerix.child_watch.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text as the server and the screens use it ("yyyy-MM-dd HH:mm:ss").
 */
public class DateTimeUtil {

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Now, as "yyyy-MM-dd HH:mm:ss". */
	public static String getDate() {
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
	}

	/** Milliseconds of a "yyyy-MM-dd HH:mm:ss" time; 0 when it does not parse. */
	public static long getTimeMilesByDate(String date) {
		try {
			return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		} catch (NullPointerException e) {
			return 0;
		}
	}

	/**
	 * A message time for the chat list: "HH:mm" today, "yesterday HH:mm", "MM-dd HH:mm" this
	 * year, else "yyyy-MM-dd HH:mm". Text that does not parse comes back unchanged, null as "".
	 */
	public static String timeFormat(String time, Context context) {
		if (time == null) {
			return "";
		}
		Date date;
		try {
			date = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(time);
		} catch (ParseException e) {
			return time;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		Calendar now = Calendar.getInstance();
		String hm = new SimpleDateFormat("HH:mm", Locale.US).format(date);
		// The year is tested first so that DAY_OF_YEAR only compares days of the same year; a
		// message on day 45 while today is day 46 takes the yesterday branch.
		if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
		}
		if (c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			return hm;
		}
		if (c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) - 1) {
			return context.getString(R.string.dt_yesterday) + " " + hm;
		}
		return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(date);
	}

	/** True when the "HH:mm" start lies before the "HH:mm" end of the same day. */
	public static boolean timesCompare(String start, String end) {
		try {
			// A malformed "HH:mm", with no colon or not a number, throws inside time2secInt and
			// gives false. Equal times also give false.
			return StringUtils.time2secInt(start) < StringUtils.time2secInt(end);
		} catch (RuntimeException e) {
			return false;
		}
	}
}
