/*
 * Turns natural-language date phrases into Date objects through the jchronic parser. It returns
 * null for text it cannot parse or for a result that covers more than a single instant. One form
 * parses relative to the present, and the other relative to a given reference date. main and
 * testJChronicParser run both forms on sample phrases.
 */
package ch.dunes.util;

import com.mdimension.jchronic.Chronic;
import com.mdimension.jchronic.Options;
import com.mdimension.jchronic.utils.Span;

import java.util.Calendar;
import java.util.Date;

/**
 * Helper for conversion of date in natural language to java.util.Date object
 *
 */
public class DateHelper {

	/**
	 * Convert natural input date to a java.util.Date object
	 *
	 * @param input_ The date as natural expression
	 * @return The java.util.Date object which correspond to the natural input date
	 */
	public static Date naturalInputDate(String input_) {
		// Parses with jchronic's default options.
		Span span = Chronic.parse(input_);

		// Is span ambiguous (include several dates ?)
		if (span != null && span.isSingularity())
			return span.getBeginCalendar().getTime();

		// Null covers both unparsable input and a result that is a range rather than a single
		// point.
		return null;
	}

	/**
	 * Convert natural input date to a java.util.Date object The context definition date is the reference date.
	 *
	 * @param input_ The date as natural expression
	 * @return The java.util.Date object which correspond to the natural input date
	 */
	public static Date naturalInputDate(String input_, Date referenceDate_) {
		// When referenceDate_ is null, the calendar keeps the current time as its context.
		Calendar cal = Calendar.getInstance();

		if (referenceDate_ != null) {
			cal.setTime(referenceDate_);
		}

		// The calendar becomes the parse context, so relative phrases resolve from referenceDate_
		// instead of from the present.
		Options options = new Options(cal, true);

		Span span = Chronic.parse(input_, options);

		// Is span ambiguous (include several dates ?)
		if (span != null && span.isSingularity())
			return span.getBeginCalendar().getTime();

		return null;
	}

	/**
	 * This method is used for test purpose.
	 */
	public static void main(String[] args) {
		String expression = null;

		expression = "tomorrow at noon";
		System.out.println(expression + " -> " + naturalInputDate(expression));

		expression = "in 1 week";
		System.out.println(expression + " -> " + naturalInputDate(expression));

		expression = "next week at 2pm";
		System.out.println(expression + " -> " + naturalInputDate(expression));

		expression = "next 13:00";
		System.out.println(expression + " -> " + naturalInputDate(expression));

		expression = "next monday at 5pm";
		System.out.println(expression + " -> " + naturalInputDate(expression));

		expression = "1st sunday next month";
		System.out.println(expression + " -> " + naturalInputDate(expression));

		// Experiment reference date (context)
		expression = "next monday at 5pm";
		// The first result is used as the reference date, so the same phrase is resolved again
		// starting from that moment.
		Date d1 = naturalInputDate(expression);
		System.out.println(expression + " -> " + naturalInputDate(expression, d1));

		try {
			testJChronicParser();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used for test purpose.
	 */
	public static void testJChronicParser() throws Exception {
		// Phrases are grouped from simple day and time names, through relative expressions, to
		// compound ordinal expressions.
		String[] expressionToTest = {
		// (1) - A tick tock - simple expression
		"thursday", "november", "friday 13:00", "mon 2:35", "4pm", "6 in the morning", "friday 1pm", "sat 7 in the evening",

		// (2) - I chronically suffer from this upheaval - natural language expression
		"yesterday", "today", "tomorrow", "this tuesday", "next month", "this morning", "last night", "this second", "yesterday at 4:00",
				"last friday at 20:00", "last week tuesday", "tomorrow at 6:45pm", "afternoon yesterday", "thursday last week",

		// (3) - The Marching Hours - precised day stree
		"3 years ago", "5 months before now", "7 hours ago", "7 days from now", "1 week hence", "in 3 hours",
				"1 year ago tomorrow", "3 months ago saturday at 5:00 pm", "7 hours before tomorrow at noon",

		// (4) - DateWarp o'rama - ambiguous natural expression
		"2nd monday next march", "3rd month next year", "3rd thursday this september", "4th day last week" };

		// The test stops with an exception at the first phrase that yields null, so later phrases
		// go untested; main catches the exception and prints its stack trace.
		for (String exp : expressionToTest) {
			Date d = naturalInputDate(exp);

			if (d == null)
				throw new Exception("Error cannot create date from string : " + exp);
			else
				System.out.println(exp + " -> " + d + " OK !");
		}

		// This line is reached only when every phrase produced a date.
		System.out.println("All tests ok !!!!");
	}
}
