package ch.dunes.util;

import ch.dunes.log.IgnoredException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeHelper {

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static ThreadLocal<DateFormat> s_dateFormatMills = new ThreadLocal<DateFormat>()
	{
		@Override
		protected synchronized DateFormat initialValue() {
			return new SimpleDateFormat(DATEFORMAT_FILENAME);
		}
	};
	
	private static ThreadLocal<DateFormat> s_dateFormat = new ThreadLocal<DateFormat>()
	{
		@Override
		protected synchronized DateFormat initialValue() {
			return new SimpleDateFormat(DATEFORMAT_FILENAME_SEC);
		}
	};
	
	/**
	 * These constants are read lazily in initialValue(), so their declaration after the
	 * ThreadLocals does no harm.
	 */
	private static final String DATEFORMAT_FILENAME_SEC = "yyyyMMddHHmmssZ";
	private static final String DATEFORMAT_FILENAME = "yyyyMMddHHmmssSSSZ";

	public static String formatDuration(long milisecond, boolean showMili,
			boolean showZero) {
		StringBuffer buffer = new StringBuffer();
		// Any negative duration, -1 to -999 ms included, gives "N/A".
		long val = milisecond / 1000;
		if (milisecond < 0)
			return "N/A";
		if (showMili) {
			// Example: 65123 ms with showMili gives "01m 05.123s"; a zero leading unit is dropped
			// unless showZero is set.
			long mili = milisecond % 1000;
			String miliString = "" + mili;
			while (miliString.length() < 3)
				miliString = "0" + miliString;
			buffer.append("." + miliString + "s");
		} else {
			buffer.append("s");
		}
		long time = val;
		// Each unit is taken off the remainder before the next division, so days are whatever is
		// left after hours; more than 24 h go into the day count, with no upper bound.
		int sec = (int) (time % 60);
		time -= sec;
		time /= 60;
		if (sec != 0 || time != 0 || showZero) {
			if (sec < 10) {
				buffer.insert(0, "0" + sec);
			} else {
				buffer.insert(0, "" + sec);
			}
		}
		int min = (int) (time % 60);
		time -= min;
		time /= 60;
		if (min != 0 || time != 0 || showZero) {
			if (min < 10) {
				buffer.insert(0, "0" + min + "m ");
			} else {
				buffer.insert(0, "" + min + "m ");
			}
		}
		int h = (int) (time % 24);
		time -= h;
		time /= 24;
		if (h != 0 || time != 0 || showZero) {
			if (h < 10) {
				buffer.insert(0, "0" + h + "h ");
			} else {
				buffer.insert(0, "" + h + "h ");
			}
		}
		int d = (int) time;
		if (d != 0 || showZero) {
			buffer.insert(0, "" + d + "d ");
		}
		return buffer.toString();
	}

	public static String formatFullDate(Date value) {
		if (value != null) {
			return DateFormat.getDateTimeInstance(DateFormat.DEFAULT,
					DateFormat.DEFAULT).format(value);
		}
		return null;
	}

	public static String formatLogDate(long value) {
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
		return dateFormat.format(value) + ' ' + timeFormat.format(value);
	}

	/**
	 * Formats the given date depending on whether it occurred today or not. If
	 * the given date is identical to today then only "HH:mm:ss" is returned.
	 * Otherwise "DayDesc HH:mm" is returned. Use this method to display a date
	 * in a more compact form when the exact minutes or seconds are not that
	 * relevant.
	 */
	public static String formatDate(Date value) {
		if (value != null) {
			return formatDate(value.getTime());
		}
		return null;
	}

	/**
	 * Formats the given time depending on whether it occurred today or not. If
	 * the given time is identical to today then only "HH:mm:ss" is returned.
	 * Otherwise "DayDesc HH:mm" is returned. Use this method to display a date
	 * in a more compact form when the exact minutes or seconds are not that
	 * relevant.
	 */
	public static String formatDate(long value) {
		Calendar now = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTimeInMillis(value);
		String dateString = "";
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		// Today is judged in the default time zone, and sameDate works in that zone as well.
		if (!sameDate(now, calendar)) {
			// The supplied time is not identical to today's date
			timeFormat = new SimpleDateFormat("HH:mm");
			DateFormat dateFormat = java.text.DateFormat
					.getDateInstance(java.text.DateFormat.SHORT);
			dateString = dateFormat.format(calendar.getTime()) + "  ";
		}
		return dateString + timeFormat.format(calendar.getTime());
	}

	public static boolean sameDate(Calendar aCalendar, Calendar bCalendar) {
		// Clones are used so the callers' calendars keep their own time zones.
		Calendar a = (Calendar) aCalendar.clone();
		Calendar b = (Calendar) bCalendar.clone();
		a.setTimeZone(TimeZone.getDefault());
		b.setTimeZone(TimeZone.getDefault());
		if (a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)) {
			return true;
		} else {
			return false;
		}
	}
	public static Date dateFromString(String value) {
		Date date = null;
		if (value != null && value.length() > 0) {
			try {
				// The millisecond pattern is tried first; its "SSS" would not match a seconds-only
				// string, which then falls back to the seconds pattern.
				date = s_dateFormatMills.get().parse(value);
			} catch (ParseException ex) {
				try {
					date = s_dateFormat.get().parse(value);
				} catch (ParseException ex2) {
					IgnoredException.ignore("TimeHelper.dateFromString : ERROR", ex2);
					// An unparseable or empty string yields null and never throws.
					date = null;
				}
			}
		}
		return date;
	}
	
	public static String stringFromDate(Object d){
		if(d instanceof Date)
		{
			return s_dateFormatMills.get().format((Date)d);
		}
		else if(d instanceof Calendar)
		{
			return s_dateFormatMills.get().format(((Calendar)d).getTime());
		}
		else
			return null;
	}

	/**
	 * Converts a date given in GMT timezone to the local time represented by the same parameter
	 * Note : method localToGmt() reverts this one
	 * @param gmt
	 * @return local time
	 */
	public static long gmtToLocal(long gmt) {
		TimeZone local = TimeZone.getDefault();
		long time = gmt;
		// The offset is the one in force at the given instant, daylight saving included.
		time += local.getOffset(gmt);
		return time;
	}
	
	/**
	 * Converts a date given in local time to the GMT time represented by the same parameter
	 * @param localTime
	 * @return GMT time
	 */
	public static long localToGmt(long localTime) {
		TimeZone local = TimeZone.getDefault();
		long time = localTime;
		// The offset is the one in force at that local time (taken as standard time), so this
		// undoes gmtToLocal except in the hour repeated when daylight saving ends.
		time -= local.getOffset(localTime - local.getRawOffset());
		return time;
	}
	
	/**
	 * Converts a date given in GMT timezone to the local time represented by the same parameter
	 * Note : method  convertLocalToGmt() revert this one
	 * @param date GMT date
	 * @return local time
	 */
	public static Date convertGmtToLocal(Date date) {
		return new Date(gmtToLocal(date.getTime()));
	}
	
	/**
	 * Converts a date given in local time to the GMT time represented by the same parameter
	 * @param date local date
	 * @return Date GMT time
	 */
	public static Date convertLocalToGmt(Date date) {
		return new Date(localToGmt(date.getTime()));
	}
}
