/*
 * Holds stateless helpers that convert between the server's text formats and what the screens
 * show. Position strings are split by parsePair and wrapped in each map SDK's LatLng type, and
 * distances are measured through TbitUtil. Watch parameters arrive as minutes, seconds or day bits
 * and become "HH:mm" text or day names. shiftTime moves server times between Beijing time and the
 * watch's zone before display. Depending on the method, bad input returns null, returns the input
 * unchanged, or throws.
 */
package com.norrerix.child_watch.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.Point;
import com.norrerix.child_watch.widgets.SwitchButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * String helpers for the screens: the watch position string, the watch's time parameters, time
 * zones and the checks on user input.
 *
 * A position is stored per watch as "clat,clng,lat,lng": the point calibrated for the map in use
 * first, then the watch's original point (the Google map screen stores only "clat,clng").
 */
public class StringUtils {

	/** The server keeps its times in Beijing time (UTC+8). */
	private static final int SERVER_TIME_ZONE = 8;

	/** Moves farther than this (in metres) jump the map instead of animating it. */
	private static final double TOO_FAR_DISTANCE = 10000;

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String TIME_FORMAT = "HH:mm:ss";

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True when the text is made of digits only, e.g. "123456". */
	public static boolean isNumeric(String s) {
		// Character.isDigit also accepts digits of other scripts, not only 0-9.
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** "1" or "true" is true, anything else (and null) is false. */
	public static boolean parseBoolean(String s) {
		if (s == null) {
			return false;
		}
		s = s.trim();
		// The value is trimmed first, so " 1 " counts as true; "TRUE" matches as well, but "yes"
		// does not.
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	/** 1 is true; null and every other value are false. */
	public static boolean parseBoolean(Integer i) {
		return i != null && i.intValue() == 1;
	}

	/** 1 is true (also SwitchButton.ITEM_ON), every other value is false. */
	public static boolean parseBoolean(int i) {
		return i == 1;
	}

	/** SwitchButton.ITEM_ON gives "1", any other state "0". */
	public static String stringifySwitchButtonState(int state) {
		return state == SwitchButton.ITEM_ON ? "1" : "0";
	}

	/** Joins the names with commas: {"A","B"} gives "A,B". */
	public static String arrayParseStr(String[] array) {
		// A null array gives "", and a null element is joined as "null".
		return array == null ? "" : TextUtils.join(",", array);
	}

	/** Joins the ids with commas: [12, 15] gives "12,15". */
	public static String getListString(List<Integer> list) {
		return list == null ? "" : TextUtils.join(",", list);
	}

	/** Two comma lists: [0] the x values (longitudes), [1] the y values (latitudes). */
	public static String[] getPointString(List<Point> points) {
		StringBuilder x = new StringBuilder();
		StringBuilder y = new StringBuilder();
		// Null points give two empty strings. Both lists keep the same order, so entry i of each
		// belongs to the same point.
		if (points != null) {
			for (int i = 0; i < points.size(); i++) {
				if (i > 0) {
					x.append(",");
					y.append(",");
				}
				x.append(points.get(i).getX());
				y.append(points.get(i).getY());
			}
		}
		return new String[] { x.toString(), y.toString() };
	}

	/**
	 * Length as the server counts it: a character outside ASCII (e.g. Chinese) counts 2, any
	 * other 1. Null counts 0.
	 */
	public static int calculateTextLength(String s) {
		if (s == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			// Any char of code 128 or above counts 2, so "ab中" gives 1+1+2 = 4. A character
			// outside the BMP is two chars and counts 4.
			length += s.charAt(i) < 128 ? 1 : 2;
		}
		return length;
	}

	/** Blank text that gives a voice bubble its width: two spaces per second. */
	public static String getBlankString(Integer length) {
		StringBuilder sb = new StringBuilder();
		// A length of 3 gives six spaces; null or a negative length gives an empty string.
		int count = length == null ? 0 : length.intValue();
		for (int i = 0; i < count; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}

	/* ---------------- positions ---------------- */

	/** The two numbers at index first and first+1, or null when missing or not numbers. */
	private static double[] parsePair(String s, int first) {
		if (isEmpty(s)) {
			return null;
		}
		// split drops trailing empty fields, so "1,2,," has only two parts and a request for the
		// original pair returns null.
		String[] parts = s.split(",");
		if (parts.length < first + 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[first].trim()),
					Double.parseDouble(parts[first + 1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** AMap: the calibrated point of "clat,clng,lat,lng", or null. */
	public static com.amap.api.maps.model.LatLng parseLatLng(String s) {
		double[] p = parsePair(s, 0);
		return p == null ? null : new com.amap.api.maps.model.LatLng(p[0], p[1]);
	}

	/** AMap: the original point (lat,lng after the calibrated pair), or null. */
	public static com.amap.api.maps.model.LatLng parseLatLngOrginal(String s) {
		// Index 2 skips the calibrated pair. A Google-style "clat,clng" string has only two parts
		// and gives null here.
		double[] p = parsePair(s, 2);
		return p == null ? null : new com.amap.api.maps.model.LatLng(p[0], p[1]);
	}

	/** Baidu: the calibrated point of "clat,clng,lat,lng", or null. */
	public static com.baidu.mapapi.model.LatLng parseBDLatLng(String s) {
		double[] p = parsePair(s, 0);
		return p == null ? null : new com.baidu.mapapi.model.LatLng(p[0], p[1]);
	}

	/** Baidu: the original point (lat,lng after the calibrated pair), or null. */
	public static com.baidu.mapapi.model.LatLng parseBDLatLngOrginal(String s) {
		double[] p = parsePair(s, 2);
		return p == null ? null : new com.baidu.mapapi.model.LatLng(p[0], p[1]);
	}

	/** Google: the calibrated point "clat,clng", or null. */
	public static com.google.android.gms.maps.model.LatLng parseGMapLatLng(String s) {
		// The Google screens store only the calibrated pair, so index 0 is the only pair there is.
		double[] p = parsePair(s, 0);
		return p == null ? null : new com.google.android.gms.maps.model.LatLng(p[0], p[1]);
	}

	public static boolean isTooFar(com.amap.api.maps.model.LatLng a, com.amap.api.maps.model.LatLng b) {
		// The AMap, Baidu and Google overloads share the 10 km limit and differ only in their
		// LatLng type.
		return TbitUtil.getDistance(a, b) > TOO_FAR_DISTANCE;
	}

	public static boolean isTooFar(com.baidu.mapapi.model.LatLng a, com.baidu.mapapi.model.LatLng b) {
		return TbitUtil.getDistance(a, b) > TOO_FAR_DISTANCE;
	}

	public static boolean isTooFar(com.google.android.gms.maps.model.LatLng a,
			com.google.android.gms.maps.model.LatLng b) {
		return TbitUtil.getDistance(a, b) > TOO_FAR_DISTANCE;
	}

	/* ---------------- watch time parameters ---------------- */

	/** "HH:mm" from minutes of the day. */
	private static String minutesToTime(int minutes) {
		// Integer division splits the minutes into hours and a remainder: 905 gives "15:05".
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * An alarm clock's time: the minutes followed by the half-day flag, e.g. "1801" is 180
	 * minutes after noon, "15:00".
	 */
	public static String param2time(String param) {
		// Everything except the last character is the minutes. A flag other than '1' keeps the
		// morning, and a one-character or non-numeric param throws NumberFormatException.
		int minutes = Integer.parseInt(param.substring(0, param.length() - 1));
		if (param.charAt(param.length() - 1) == '1') {
			minutes += 720;
		}
		return minutesToTime(minutes);
	}

	/**
	 * The day names of seven day bits, Sunday first and Monday last ("1000001" is Sunday and
	 * Monday). Shown Monday first; all seven give "every day", none gives "once".
	 */
	public static String param2Week(String bits, Context context) {
		// names[i] is the day of bit i, so walking i downward from the end lists Monday first:
		// "0100001" gives Monday, then Saturday.
		int[] names = { R.string.week_sun, R.string.week_sat, R.string.week_fri, R.string.week_thu,
				R.string.week_wed, R.string.week_tue, R.string.week_mon };
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = bits.length() - 1; i >= 0; i--) {
			// Bits beyond the seventh are ignored, so count never exceeds 7, and a count of 7
			// means every day.
			if (bits.charAt(i) == '1' && i < names.length) {
				if (count > 0) {
					sb.append(" ");
				}
				sb.append(context.getString(names[i]));
				count++;
			}
		}
		if (count == 0) {
			return context.getString(R.string.week_once);
		}
		if (count == 7) {
			return context.getString(R.string.week_everyday);
		}
		return sb.toString();
	}

	/** Seconds of the day to "HH:mm": "3600" gives "01:00". */
	public static String sec2time(String seconds) {
		// Seconds are cut down to whole minutes: "3659" gives "01:00".
		return minutesToTime(Integer.parseInt(seconds.trim()) / 60);
	}

	/** Seconds of the day to "HH:mm", for the silence periods. */
	public static String sec2timeString(String seconds) {
		return sec2time(seconds);
	}

	/** "HH:mm" to seconds of the day: "01:00" gives 3600. */
	public static int time2secInt(String time) {
		String[] hm = time.split(":");
		// Only hours and minutes are read: "08:30:15" gives 30600 and the seconds are dropped.
		// Text without a colon throws ArrayIndexOutOfBoundsException.
		return Integer.parseInt(hm[0].trim()) * 3600 + Integer.parseInt(hm[1].trim()) * 60;
	}

	/** "HH:mm" to seconds of the day, as text. */
	public static String time2sec(String time) {
		return String.valueOf(time2secInt(time));
	}

	/* ---------------- time zones ---------------- */

	/** Adds hours to a time in the given format; null when it does not parse. */
	private static String shiftTime(String time, String format, int hours) {
		// Each call builds its own formatter. A parse failure gives null so that callers can fall
		// back to the input.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		try {
			Date date = sdf.parse(time);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Calendar carries the shift across midnight and month ends. For "HH:mm:ss" the date
			// part is dropped again when formatting, so "23:00:00" shifted by 2 gives "01:00:00".
			c.add(Calendar.HOUR_OF_DAY, hours);
			return sdf.format(c.getTime());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A server (Beijing) time shown in the watch's time zone (hours). Type 0 is a time
	 * "HH:mm:ss", any other type a "yyyy-MM-dd HH:mm:ss" date and time. Text that does not parse
	 * comes back unchanged.
	 */
	public static String timeCalibration(String time, int timeZone, int type) {
		String format = type == 0 ? TIME_FORMAT : DATE_TIME_FORMAT;
		// A watch in zone 9 shows the server's "12:00:00" as "13:00:00"; zone 0 moves it back 8
		// hours.
		String result = shiftTime(time, format, timeZone - SERVER_TIME_ZONE);
		return result == null ? time : result;
	}

	/**
	 * A time in the watch's zone (hours), "yyyy-M-d HH:mm:ss", turned into the server's Beijing
	 * time "yyyy-MM-dd HH:mm:ss". Text that does not parse comes back unchanged.
	 */
	public static String parseTimeToBeijing(String time, int timeZone) {
		// The shift runs the other way: 13:00 in zone 9 becomes 12:00 server time.
		String result = shiftTime(time, DATE_TIME_FORMAT, SERVER_TIME_ZONE - timeZone);
		return result == null ? time : result;
	}

	/**
	 * A position time for the map tip, in the watch's zone (0 keeps it): "today HH:mm",
	 * "yesterday HH:mm", or "MM-dd HH:mm" for older days. Text that does not parse comes back
	 * unchanged, null as "".
	 */
	public static String disposeTime(String pointTime, int timeZone, Resources res) {
		if (isEmpty(pointTime)) {
			return "";
		}
		// Zone 0 skips the shift, and type 2 selects the full date-time format.
		String time = timeZone != 0 ? timeCalibration(pointTime, timeZone, 2) : pointTime;
		Date date;
		try {
			date = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(time);
		} catch (ParseException e) {
			return time;
		}
		Calendar point = Calendar.getInstance();
		point.setTime(date);
		Calendar today = Calendar.getInstance();
		String hm = new SimpleDateFormat("HH:mm", Locale.US).format(date);
		if (isSameDay(point, today)) {
			return res.getString(R.string.dt_today) + " " + hm;
		}
		// Stepping today back one day lets isSameDay match yesterday across month and year ends.
		today.add(Calendar.DAY_OF_MONTH, -1);
		if (isSameDay(point, today)) {
			return res.getString(R.string.dt_yesterday) + " " + hm;
		}
		return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(date);
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A feedback time shown without seconds: "yyyy-MM-dd HH:mm:ss" gives "yyyy-MM-dd HH:mm", a
	 * number is read as milliseconds. Anything else comes back unchanged, null as "".
	 */
	public static String formatTime(String time) {
		if (isEmpty(time)) {
			return "";
		}
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		// A digits-only value goes to Long.parseLong; one too long for a long throws
		// NumberFormatException.
		if (isNumeric(time)) {
			return out.format(new Date(Long.parseLong(time)));
		}
		try {
			return out.format(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(time));
		} catch (ParseException e) {
			return time;
		}
	}

	/**
	 * The text of an alarm. The content is "<kind>:<code>" with an optional ",<detail>" (e.g. the
	 * fence name for codes 13 and 14): 0 low battery, 2 SOS, 13 into a fence, 14 out of a fence,
	 * 50 watch taken off; other codes are shown as an alarm with the code.
	 */
	public static String translateAlarm(String content, Context context) {
		// Null gives "", and text without a colon is shown as it is.
		if (isEmpty(content) || !content.contains(":")) {
			return content == null ? "" : content;
		}
		// Only the part after the first colon is used, so the kind before it never changes the
		// text: "1:13,School" gives code 13 with the detail "School".
		String value = content.substring(content.indexOf(':') + 1);
		String detail = "";
		if (value.contains(",")) {
			detail = value.substring(value.indexOf(',') + 1);
			value = value.substring(0, value.indexOf(','));
		}
		int code;
		try {
			code = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			// A code that is not a number leaves the raw content on screen.
			return content;
		}
		switch (code) {
		case 0:
			return context.getString(R.string.alarm_lowPower);
		case 2:
			return context.getString(R.string.alarm_sos);
		case 13:
			return String.format(context.getString(R.string.alarm_inFence), detail);
		case 14:
			return String.format(context.getString(R.string.alarm_outFence), detail);
		case 50:
			return context.getString(R.string.alarm_takenOff);
		default:
			return String.format(context.getString(R.string.alarm_other), code);
		}
	}
}
