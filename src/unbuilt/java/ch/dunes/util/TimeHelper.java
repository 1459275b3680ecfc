package ch.dunes.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Never use directly SimpleDateFormat. It is not thread safe !
 */
public class TimeHelper {

// ---------------------------- Members ----------------------------

	private static ThreadLocal<DateFormat> s_dateFormat
		= new ThreadLocal<DateFormat>()
	{
		// Each thread gets its own formatter because SimpleDateFormat keeps state and is not
		// thread safe.
		@Override protected synchronized DateFormat initialValue()
		{
			// if you change the length, please update stringFromDate and dateFromString functions
			return new SimpleDateFormat("yyyyMMddHHmmssZ");
		}
	};

// ---------------------------- Methods ----------------------------

	public static String formatDuration(long milisecond,
		boolean showMili, boolean showZero)
	{
		StringBuffer buffer = new StringBuffer();
		long val = milisecond/1000L;
		// Negative durations give "N/A", -999..-1 ms included.
		if( milisecond < 0 ) return "N/A";
		int sec, min, h, d;

		if( showMili )
		{
			// show mili
			long mili = milisecond % 1000L;
			String miliString = "" + mili;
			// adjust to 3 digit
			while( miliString.length() < 3 )
			{
				miliString = "0" + miliString;
			}
			buffer.append("." + miliString + "s");
		}
		else
		{
			buffer.append("s");
		}

		// 90061000 ms gives 1d 01h 01m 01s: each step takes the remainder as the unit and divides
		// the rest for the next.
		long time = val;
		sec = (int) (time%60L);
		time -= sec;
		time = time/60L;
		// A unit is printed when it or any larger unit is non-zero, so 3600000 ms gives "01h 00m
		// 00s".
		if( sec != 0 || time != 0 || showZero) {
			if( sec < 10 )
				buffer.insert(0, "0" + sec );
			else
				buffer.insert(0, "" + sec );
		}

		min = (int) (time%60L);
		time -= min;
		time = time/60L;

		if( min != 0 || time != 0 || showZero) {
			if( min < 10 )
				buffer.insert(0, "0" + min + "m ");
			else
				buffer.insert(0, "" + min + "m ");
		}

		h = (int) (time%24L);
		time -= h;
		time = time/24L;

		if( h != 0 || time != 0 || showZero) {
			if( h < 10 )
				buffer.insert(0, "0" + h + "h ");
			else
				buffer.insert(0, "" + h + "h ");
		}

		d = (int) (time);
		if( d != 0 || showZero) {
			buffer.insert(0, "" + d + "d ");
		}

		return buffer.toString();
	}

	public static String formatFullDate(Date value) {
		if (value != null) {
			return SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(value);
		} else {
			return null;
		}
	}

	/**
	 * Formats a date contextually. If the date is not today a short date and the time without seconds are returned.
	 * If the date is today, only the time with seconds is given.
	 */
	public static String formatDate(Date value) {
		if (value != null) {
			return formatDate(value.getTime());
		} else {
			return null;
		}
	}

	public static String formatDate(long value) {
		Calendar now = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTimeInMillis(value);

		String dateString = "";
		SimpleDateFormat timeFormat;
		timeFormat = new SimpleDateFormat("HH:mm:ss");
		// The date is added only when value does not fall on today in the default time zone.
		if (!sameDate(now, calendar)) {
			timeFormat = new SimpleDateFormat("HH:mm");
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			dateString = dateFormat.format(calendar.getTime()) + "  ";
		}
		return dateString + timeFormat.format(calendar.getTime());
	}

	public static boolean sameDate(Calendar aCalendar, Calendar bCalendar) {
		// The inputs are cloned so changing the time zone does not alter the caller's calendars.
		Calendar a = (Calendar) aCalendar.clone();
		Calendar b = (Calendar) bCalendar.clone();

		a.setTimeZone(TimeZone.getDefault());
		b.setTimeZone(TimeZone.getDefault());

		if (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}
		return false;
    }

	public static Date dateFromString(String value)
	{
		Date date = null;
		if( value != null && value.length() > 0 )
		{
			try
			{
				// Parsing is lenient by default and only reads a prefix, so surplus trailing text
				// is ignored; failure returns null.
				date = s_dateFormat.get().parse(value);
			}
			catch(ParseException e)
			{
				System.err.println("TimeHelper.dateFromString : ERROR");
				e.printStackTrace(System.err);
				date = null;
			}
		}
		return date;
	}

	public static String stringFromDate(Object d)
	{
        if( d instanceof Date )
        {
			return s_dateFormat.get().format((Date) d );
		}
        else if ( d instanceof Calendar )
        {
			return s_dateFormat.get().format(((Calendar) d).getTime());
        }
        // Any type other than Date or Calendar, including null, gives null.
        return null;
	}

	/**
	 * Converts a GMT time to local time using the offset of the default time zone at that time.
	 */
	public static long gmtToLocal(long gmt)
	{
		TimeZone local = TimeZone.getDefault();
	    long time = gmt;
	    // The offset is the one in force at the given time, daylight saving included.
	    time += local.getOffset(gmt);
	    return time;
	}

	public static long localToGmt(long localTime)
	{
		TimeZone local = TimeZone.getDefault();
	    long time = localTime;
	    time -= local.getOffset(localTime - local.getRawOffset());
	    return time;
	}

	public static Date convertGmtToLocal(Date date)
	{
	    return new Date(gmtToLocal(date.getTime()));
	}

	public static Date convertLocalToGmt(Date date)
	{
	    return new Date(localToGmt(date.getTime()));
	}



}
