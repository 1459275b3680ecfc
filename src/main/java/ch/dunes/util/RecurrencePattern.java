/*
 * Computes run times from a comma-separated list of times and a cycle name. The cycle becomes a
 * mode, and the mode picks the parse format, the sort field and the fields that findNextExecution
 * copies from each item into the search calendar. Those three must stay in step. parsePattern
 * turns each item into a sorted Calendar list. computeNextExecution then returns the earliest
 * instant, at or after a start time, that agrees with some item on the fixed fields. The parse
 * formats are static, so every instance, parsePattern and formatPattern share the same format
 * objects and their time zone.
 */
package ch.dunes.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class RecurrencePattern implements Serializable
{

    private static final long serialVersionUID = 1L;
    /**
     * Indexed by mode, for both parsing and formatting. Each format holds only the fields its
     * cycle fixes, so a parsed item carries those values and the parser's defaults everywhere
     * else. The weekly format uses English day names, so "Mon" and "Wed" are expected whatever the
     * default locale.
     */
    private static SimpleDateFormat[] m_dateFormat = new SimpleDateFormat[]
    { new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss"), // MODE_ONE_TIME
            new SimpleDateFormat("ss"), // MODE_EVERY_MINUTES
            new SimpleDateFormat("mm:ss"), // MODE_EVERY_HOURS
            new SimpleDateFormat("HH:mm:ss"), // MODE_EVERY_DAYS
            new SimpleDateFormat("EEE HH:mm:ss", Locale.ENGLISH), // MODE_EVERY_WEEKS
            new SimpleDateFormat("dd HH:mm:ss") // MODE_EVERY_MONTHS
    };
    /**
     * Indexed by mode and used only for sorting: entries are ordered by this field, then by full
     * instant (only by full instant when it is -1, one-time mode).
     */
    private static int[] comparisonField = new int[]
    { -1 // MODE_ONE_TIME
            , Calendar.SECOND // MODE_EVERY_MINUTES
            , Calendar.MINUTE // MODE_EVERY_HOURS
            , Calendar.HOUR_OF_DAY // MODE_EVERY_DAYS
            , Calendar.DAY_OF_WEEK // MODE_EVERY_WEEKS
            , Calendar.DAY_OF_YEAR // MODE_EVERY_MONTHS
    };

    /**
     * Modes are indexes into m_dateFormat and comparisonField, and MODE_COUNT equals their length
     * of six. A mode outside 0 to 5 makes parsePattern fail on the array lookup.
     */
    public final static int MODE_ONE_TIME = 0;
    public final static int MODE_EVERY_MINUTES = 1;
    public final static int MODE_EVERY_HOURS = 2;
    public final static int MODE_EVERY_DAYS = 3;
    public final static int MODE_EVERY_WEEKS = 4;
    public final static int MODE_EVERY_MONTHS = 5;
    public final static int MODE_COUNT = 6;

    /**
     * Names read by getCycleAsInt ignoring case and written back by getCycleAsString.
     */
    public final static String MODE_ONE_TIME_AS_STRING = "one-time";
    public final static String MODE_EVERY_MINUTES_AS_STRING = "every-minutes";
    public final static String MODE_EVERY_HOURS_AS_STRING = "every-hours";
    public final static String MODE_EVERY_DAYS_AS_STRING = "every-days";
    public final static String MODE_EVERY_WEEKS_AS_STRING = "every-weeks";
    public final static String MODE_EVERY_MONTHS_AS_STRING = "every-months";

    /**
     * Splits items in parsePattern and joins them again in formatPattern.
     */
    public final static String SEPARATOR = ",";

    private String m_pattern;
    /**
     * Kept as given to the constructor. An unknown name stays here while m_mode falls back to
     * one-time. setRecurrencePattern replaces it with the canonical name of the mode.
     */
    private String m_cycle;
    /**
     * Used both to parse the items and to build the search calendar, so a field copied from an
     * item means the same wall-clock value in both.
     */
    private TimeZone m_timeZone;
    private int m_mode;
    /**
     * Always in the order set by parsePattern's comparator. In one-time mode the first entry is
     * therefore the earliest instant.
     */
    private List<Calendar> m_whenCalendarItems;

    /**
     * With a null pattern nothing is parsed, so the item list is empty and computeNextExecution
     * returns the current time.
     */
    public RecurrencePattern()
    {
        super();
        this.m_timeZone = TimeZone.getDefault();
        this.m_mode = MODE_ONE_TIME;
        this.m_whenCalendarItems = new Vector<Calendar>();

        try
        {
            initRecurrencePattern(null, MODE_ONE_TIME_AS_STRING);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null zone keeps the default, and an unknown zone ID yields GMT from TimeZone.getTimeZone.
     * The zone must be set before initRecurrencePattern runs, because the items are parsed in it.
     * Throws ParseException when an item does not fit the cycle's format.
     */
    public RecurrencePattern(String pattern, String cycle, String timeZone) throws ParseException
    {
        this.m_timeZone = TimeZone.getDefault();
        this.m_mode = MODE_ONE_TIME;
        this.m_whenCalendarItems = new Vector<Calendar>();

        if (timeZone != null)
        {
            this.m_timeZone = TimeZone.getTimeZone(timeZone);
        }
        this.initRecurrencePattern(pattern, cycle);
    }

    public RecurrencePattern(String pattern, String cycle) throws ParseException
    {
        this(pattern, cycle, null);
    }

    /**
     * Returns epoch milliseconds, and a fromTime of -1 means the current time. In a recurring mode
     * the result is the earliest matching instant at or after the start, or -1 when there are no
     * items. One-time mode ignores fromTime and returns the earliest item even if it lies in the
     * past, or the current time when there are no items.
     */
    public long computeNextExecution(long fromTime)
    {
        // Compute a date as the start of search
        Calendar now = Calendar.getInstance(this.m_timeZone); // get the current date
        if (fromTime != -1)
        {
            now.setTime(new Date(fromTime));
        }
        else
        {
            now.setTime(new Date());
        }

        // Each recurring mode fixes exactly the fields its format parsed: seconds for minutes;
        // seconds and minutes for hours; these plus hour of day for days; and, on top of that, day
        // of week for weeks or day of month for months.
        if (this.m_mode == MODE_EVERY_MINUTES)
        { return this.findNextExecution(now, new int[]
        { Calendar.SECOND }); }
        else if (this.m_mode == MODE_EVERY_HOURS)
        { return this.findNextExecution(now, new int[]
        { Calendar.SECOND, Calendar.MINUTE }); }
        else if (this.m_mode == MODE_EVERY_DAYS)
        { return this.findNextExecution(now, new int[]
        { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY }); }
        else if (this.m_mode == MODE_EVERY_WEEKS)
        { return this.findNextExecution(now, new int[]
        { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_WEEK }); }
        else if (this.m_mode == MODE_EVERY_MONTHS)
        { return this.findNextExecution(now, new int[]
        { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE }); }
        else if (this.m_whenCalendarItems.size() > 0)
        {
            // Sorting by full instant in one-time mode puts the earliest item first.
            Calendar cal = this.m_whenCalendarItems.get(0);
            return cal.getTime().getTime();
        }
        else
        {
            return System.currentTimeMillis();
        }
    }

    public String getPattern()
    {
        return this.m_pattern;
    }

    public String getCycle()
    {
        return this.m_cycle;
    }

    /**
     * The cycle must be resolved before the pattern, since initPattern picks the parse format by
     * m_mode.
     */
    private void initRecurrencePattern(String pattern, String cycle) throws ParseException
    {
        this.m_pattern = pattern;
        this.m_cycle = cycle;

        this.initCycle();
        this.initPattern();
    }

    private void initCycle()
    {
        this.m_mode = getCycleAsInt(this.m_cycle);
    }

    /**
     * Compares ignoring case. Null or any name not listed gives MODE_ONE_TIME, so a misspelled
     * cycle turns into a one-time pattern.
     */
    public static int getCycleAsInt(String cycle)
    {
        int mode = 0;
        if (cycle == null) { return MODE_ONE_TIME; }
        if (cycle.equalsIgnoreCase(MODE_EVERY_MINUTES_AS_STRING))
            mode = MODE_EVERY_MINUTES;
        else if (cycle.equalsIgnoreCase(MODE_EVERY_HOURS_AS_STRING))
            mode = MODE_EVERY_HOURS;
        else if (cycle.equalsIgnoreCase(MODE_EVERY_DAYS_AS_STRING))
            mode = MODE_EVERY_DAYS;
        else if (cycle.equalsIgnoreCase(MODE_EVERY_WEEKS_AS_STRING))
            mode = MODE_EVERY_WEEKS;
        else if (cycle.equalsIgnoreCase(MODE_EVERY_MONTHS_AS_STRING))
            mode = MODE_EVERY_MONTHS;
        else
            mode = MODE_ONE_TIME;
        return mode;
    }

    public String getCycleAsString()
    {
        return getCycleAsString(this.m_mode);
    }

    /**
     * Inverse of getCycleAsInt. Any value other than the five recurring modes maps to the one-time
     * name.
     */
    public static String getCycleAsString(int mode)
    {
        if (mode == MODE_EVERY_MINUTES)
            return MODE_EVERY_MINUTES_AS_STRING;
        else if (mode == MODE_EVERY_HOURS)
            return MODE_EVERY_HOURS_AS_STRING;
        else if (mode == MODE_EVERY_DAYS)
            return MODE_EVERY_DAYS_AS_STRING;
        else if (mode == MODE_EVERY_WEEKS)
            return MODE_EVERY_WEEKS_AS_STRING;
        else if (mode == MODE_EVERY_MONTHS)
            return MODE_EVERY_MONTHS_AS_STRING;
        else
            return MODE_ONE_TIME_AS_STRING;
    }

    /**
     * Replaces the list as a whole. If parsing throws, the assignment does not happen and the
     * previous list stays.
     */
    private void initPattern() throws ParseException
    {
        this.m_whenCalendarItems = parsePattern(this.m_pattern, this.m_mode, this.m_timeZone);

    }

    /**
     * Writes each calendar with the mode's format and joins the results with SEPARATOR, giving
     * text that parsePattern can read back. A null or empty list gives an empty string. Output
     * uses the zone last set on the shared format by parsePattern, or the default zone before any
     * parse.
     */
    public static String formatPattern(List<Calendar> calendars, final int mode)
    {
        StringBuffer result = new StringBuffer();
        if (calendars != null)
        {
            DateFormat format = m_dateFormat[mode];
            Iterator<Calendar> iter = calendars.iterator();
            Calendar cal;
            while (iter.hasNext())
            {
                cal = iter.next();
                result.append(format.format(cal.getTime()));
                if (iter.hasNext()) result.append(SEPARATOR);
            }
        }
        return result.toString();
    }

    /**
     * Parses each distinct item with the mode's format in the given zone, where null means the
     * default zone, and returns the calendars sorted. A null pattern gives an empty list. The
     * first item that does not parse throws ParseException and no list is returned.
     */
    public static List<Calendar> parsePattern(String pattern, final int mode, TimeZone tz) throws ParseException
    {
        List<Calendar> result = new Vector<Calendar>();

        // Use the good format for parsing following the recurrence type
        DateFormat format = m_dateFormat[mode];

        TimeZone timeZone = tz;
        if (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }

        if (pattern != null)
        {
            // Items already parsed, compared as exact strings. A repeated item is added once, but
            // items differing only in case or spacing are each parsed.
            Vector<String> cleanWhen = new Vector<String>();
            StringTokenizer tokenizer = new StringTokenizer(pattern, SEPARATOR);
            String w;
            Date date;
            Calendar cal;
            while (tokenizer.hasMoreElements())
            {
                // StringTokenizer drops empty items, so ",," adds nothing. If the pattern text
                // contains " @ " anywhere, every item is skipped and the result is empty.
                w = tokenizer.nextToken();

                // Verify that the when field doesn't have been already processed
                if (!cleanWhen.contains(w) && !pattern.contains(" @ "))
                {
                    // The format object is shared, so its zone is set again before each parse.
                    format.setTimeZone(timeZone);

                    date = format.parse(w);
                    // The calendar uses the same zone as the parse, so its fields return the
                    // values written in the pattern.
                    cal = Calendar.getInstance(timeZone);
                    cal.setTime(date);
                    result.add(cal);
                    cleanWhen.add(w);
                }
            }
        }

        // Sort the whenCalendarItems
        Collections.sort(result, new Comparator<Calendar>()
        {
            // For weekly items DAY_OF_WEEK runs from Sunday (1) to Saturday (7), so "Wed
            // 12:00:00,Mon 18:00:00" sorts to Mon, then Wed. Equal field values fall back to the
            // full instant.
            public int compare(Calendar c1, Calendar c2)
            {
                int cmpField = comparisonField[mode];
                if (cmpField != -1)
                {
                    // Calendar field values are small, so the subtraction cannot overflow.
                    int cmp = c1.get(cmpField) - c2.get(cmpField);
                    return cmp != 0 ? cmp : c1.compareTo(c2);
                }
                else
                    return c1.compareTo(c2);
            }
        });

        return result;
    }

    /**
     * Starts from now, overwrites the mode's fields with each item's values, and accepts the
     * earliest candidate of the pass not before the original start. If none matches, it advances
     * now by one cycle unit and retries. The earliest, not the first of the sorted items: under a
     * Monday-first locale Calendar.set(DAY_OF_WEEK) puts Sunday after Tuesday. For
     * example, from Fri 12:00 with Mon 18:00 and Wed 12:00, nothing matches this week, so the
     * following week gives Mon 18:00.
     */
    private long findNextExecution(Calendar now, int[] fields)
    {
        // nowTest keeps the original start as the lower bound, while now moves forward after every
        // pass that finds nothing.
        Calendar nowTest = (Calendar) now.clone();
        // -1 means no candidate yet. With an empty item list the loop never runs and -1 is
        // returned.
        long result = -1;

        // While result not find or no Calendar available
        while (result == -1 && !this.m_whenCalendarItems.isEmpty())
        {
            // Check fields parameters
            for (Iterator<Calendar> iter = this.m_whenCalendarItems.iterator(); iter.hasNext();)
            {
                // Each candidate starts from this pass's time, so fields the mode does not fix,
                // such as year, month or week, come from now.
                Calendar newCal = (Calendar) now.clone();
                Calendar cal = iter.next();
                for (int i = 0; i < fields.length; i++)
                {
                    int fi = fields[i];
                    newCal.set(fi, cal.get(fi));
                }
                // A day the month lacks (31 in April) rolls into the next month: no run that month.
                if (this.m_mode == MODE_EVERY_MONTHS && newCal.get(Calendar.DATE) != cal.get(Calendar.DATE))
                {
                    continue;
                }
                // A candidate equal to the start is accepted. Example with pattern "00" in minutes
                // mode: from 12:00:01 the first pass yields 12:00:00, which is earlier and
                // rejected. After one minute is added, the pass gives 12:01:00.
                if (!newCal.before(nowTest) && (result == -1 || newCal.getTime().getTime() < result))
                {
                    result = newCal.getTime().getTime();
                }
            }
            // The loop stops after the first pass that yields any candidate, keeping the earliest
            // one from that pass.
            now.add(this.getFieldIndexToAddForCurrentMode(), 1);
        }
        return result;
    }

    /**
     * Unit added to now after a pass without a match. Minutes mode adds one minute, hours one
     * hour, and months one month. Both daily and weekly mode add one day, so weekly mode steps day
     * by day and its candidates move to the next week once now crosses a week boundary.
     * findNextExecution is only called for the five recurring modes, so the ERA branch is not
     * reached from it.
     */
    private int getFieldIndexToAddForCurrentMode()
    {
        if (this.m_mode == MODE_EVERY_MINUTES)
            return Calendar.MINUTE;
        else if (this.m_mode == MODE_EVERY_HOURS)
            return Calendar.HOUR;
        else if (this.m_mode == MODE_EVERY_DAYS)
            return Calendar.DAY_OF_WEEK;
        else if (this.m_mode == MODE_EVERY_WEEKS)
            return Calendar.DAY_OF_YEAR;
        else if (this.m_mode == MODE_EVERY_MONTHS)
            return Calendar.MONTH;
        else
            return Calendar.ERA;
    }

    /**
     * Re-parses and returns true only when the mode differs or ObjectCompare.equals reports a
     * different pattern; otherwise it returns false and changes nothing. m_cycle is replaced by
     * the canonical name of the mode. The mode must lie between 0 and 5, or the format lookup in
     * parsePattern fails.
     */
    public boolean setRecurrencePattern(int mode, String pattern) throws ParseException
    {
        if (this.m_mode != mode || !ch.dunes.util.ObjectCompare.equals(this.m_pattern, pattern))
        {
            this.m_mode = mode;
            this.m_cycle = getCycleAsString(this.m_mode);
            this.m_pattern = pattern;
            this.initPattern();
            return true;
        }
        else
            return false;
    }

    public int getMode()
    {
        return this.m_mode;
    }

    public String getTimezoneID()
    {
        if (this.m_timeZone != TimeZone.getDefault())
        {
            return this.m_timeZone.getID();
        }
        else
        {
            return null;
        }
    }

    /**
     * Prints, in the default zone and locale, the next run and the one after it for four sample
     * patterns. Each second call starts one second after the first result, so that result is
     * excluded. In test 4 the start is a Monday at noon with Tue, Wed and Thu noon items, so the
     * results are the Tuesday and then the Wednesday.
     */
    public static void main(String[] args)
    {
        try
        {
            // ----------- Test 1
            Date fromDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").parse("2008.10.10 12:00:00.000");
            System.out.println("\nTest 1");

            String pattern = "Mon 18:00:00,Wed 12:00:00";
            String cycle = RecurrencePattern.MODE_EVERY_WEEKS_AS_STRING;
            RecurrencePattern recurPattern = new RecurrencePattern(pattern, cycle);
            long nextExecutionTime = recurPattern.computeNextExecution(fromDate.getTime());
            long lastExecutionTime = nextExecutionTime + 1000;
            long nextExecutionTime2 = recurPattern.computeNextExecution(lastExecutionTime);

            Calendar resCal = Calendar.getInstance(Locale.getDefault());
            resCal.setTime(new Date(nextExecutionTime));

            Calendar resCal2 = Calendar.getInstance(Locale.getDefault());
            resCal2.setTime(new Date(nextExecutionTime2));
            System.out.println("Locale : " + Locale.getDefault());

            System.out.println("Next execution time : " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal.getTime()));
            System.out.println("Next execution time 2: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal2.getTime()));

            // ----------- Test 2
            Date fromDate1 = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").parse("2008.10.10 12:00:00.000");
            System.out.println("\nTest 2");

            String pattern1 = "00";
            String cycle1 = RecurrencePattern.MODE_EVERY_MINUTES_AS_STRING;
            RecurrencePattern recurPattern1 = new RecurrencePattern(pattern1, cycle1);
            long nextExecutionTime1 = recurPattern1.computeNextExecution(fromDate1.getTime());
            long lastExecutionTime1 = nextExecutionTime1 + 1000;
            long nextExecutionTime21 = recurPattern1.computeNextExecution(lastExecutionTime1);

            Calendar resCal1 = Calendar.getInstance(Locale.getDefault());
            resCal1.setTime(new Date(nextExecutionTime1));

            Calendar resCal21 = Calendar.getInstance(Locale.getDefault());
            resCal21.setTime(new Date(nextExecutionTime21));

            System.out.println("Locale : " + Locale.getDefault());
            System.out.println("Next execution time  : " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal1.getTime()));
            System.out.println("Next execution time 2: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal21.getTime()));

            // ----------- Test 3
            Date fromDate2 = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").parse("2008.10.10 12:00:00.000");
            System.out.println("\nTest 3");

            String pattern2 = "00:00";
            String cycle2 = RecurrencePattern.MODE_EVERY_HOURS_AS_STRING;
            RecurrencePattern recurPattern2 = new RecurrencePattern(pattern2, cycle2);
            long nextExecutionTime3 = recurPattern2.computeNextExecution(fromDate2.getTime());
            long lastExecutionTime2 = nextExecutionTime3 + 1000;
            long nextExecutionTime22 = recurPattern2.computeNextExecution(lastExecutionTime2);

            Calendar resCal3 = Calendar.getInstance(Locale.getDefault());
            resCal3.setTime(new Date(nextExecutionTime3));

            Calendar resCal22 = Calendar.getInstance(Locale.getDefault());
            resCal22.setTime(new Date(nextExecutionTime22));

            System.out.println("Locale : " + Locale.getDefault());
            System.out.println("Next execution time  : " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal3.getTime()));
            System.out.println("Next execution time 2: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal22.getTime()));

            // ----------- Test 4
            System.out.println("\nTest 4 , bug : 313558");
            Date fromDate3 = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").parse("2008.10.13 12:00:00.000");
            String pattern3 = "Tue 12:00:00,Wed 12:00:00,Thu 12:00:00";
            String cycle3 = RecurrencePattern.MODE_EVERY_WEEKS_AS_STRING;
            RecurrencePattern recurPattern3 = new RecurrencePattern(pattern3, cycle3);
            long nextExecutionTime4 = recurPattern3.computeNextExecution(fromDate3.getTime());
            long lastExecutionTime3 = nextExecutionTime4 + 1000;
            long nextExecutionTime23 = recurPattern3.computeNextExecution(lastExecutionTime3);

            Calendar resCal4 = Calendar.getInstance(Locale.getDefault());
            resCal4.setTime(new Date(nextExecutionTime4));

            Calendar resCal23 = Calendar.getInstance(Locale.getDefault());
            resCal23.setTime(new Date(nextExecutionTime23));

            System.out.println("Locale : " + Locale.getDefault());
            System.out.println("Next execution time  : " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal4.getTime()));
            System.out.println("Next execution time 2: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal23.getTime()));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * One-time mode counts as valid even without a pattern. Recurring modes need non-empty pattern
     * text, which is not parsed again here.
     */
    public boolean isValide()
    {
        if (this.m_mode == MODE_ONE_TIME) { return true; }
        if (this.m_pattern == null || this.m_pattern.length() == 0) { return false; }
        return true;
    }
}
