/*
 * Covers the utility package one area per test: string case and HTML cleaning, durations and time
 * zones, natural dates and recurrence patterns, unique ids, retriers, expiring values, version
 * strings, localization and comparators, sizes, addresses, names and arguments, timer tasks and
 * time keepers, and the key decoders. Each test feeds fixed inputs and asserts exact outputs.
 * Tests that change the default time zone or locale restore it in finally.
 */
package ch.dunes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ch.dunes.plugin.PluginVersionHelper;

public class UtilTest {

	@Test
	public void stringUtilChecksTextAndHashes() {
		assertTrue(StringUtil.hasText(" a "));
		assertFalse(StringUtil.hasText("  "));
		assertFalse(StringUtil.hasText(null));
		// toMd5 returns the digest as 32 lowercase hex digits.
		assertEquals("5d41402abc4b2a76b9719d911017c592", StringUtil.toMd5("hello"));
	}

	@Test
	public void stringUtilConvertsCasesAndHtml() {
		// PascalCase is what toCamelCase documents; toMethodCase gives the lower-case start.
		assertEquals("MyFieldName", StringUtil.toCamelCase("my_field_name"));
		// The '-', '/' and '_' characters split words, so "hel" and "lo" become two parts, each
		// capitalized.
		assertEquals("HelLoWorld", StringUtil.toClassCase("hel-/lo_world"));
		assertEquals("helloWorld", StringUtil.toMethodCase("hello world"));
		assertEquals("HELLO_WORLD", StringUtil.toConstantCase("HelloWorld"));
		assertEquals("Hel Lo World", StringUtil.toTitleCase("hel-/lo_world"));
		assertEquals("hello-world", StringUtil.toXmlCase("HelloWorld"));
		assertEquals("hello.world", StringUtil.toPointCase("hello world"));
		// A run of separators such as " -/" collapses into a single underscore.
		assertEquals("a_b", StringUtil.toUnderscoreCase("a -/b"));
		assertEquals("Hi <b>you</b>", StringUtil.removeHtmlTag("<p>Hi <b>you</b></p>", "b"));
		// Only the bare & and < are escaped.
		assertEquals("a &amp; b &lt;3", StringUtil.cleanupTextContainingHtml("a & b <3"));
		assertEquals("Hi <b>you</b> &amp; <i>me</i>x",
				StringUtil.toSecureHtml("<p class=\"x\">Hi <b style=\"y\">you</b> & <i>me</i><script>x</script></p>"));
		assertEquals("a, b, c", StringUtil.addSpaceAfterComma("a,b, c"));
		// The empty field between the two commas is dropped.
		assertEquals(Arrays.asList("a", "b"), StringUtil.stringSeparateByString("a,,b", ","));
	}

	@Test
	public void htmlCleaningKeepsWholeAllowedTagNamesOnly() {
		// blockquote starts with b but is still removed, because tag names are compared whole.
		assertEquals("q <b>x</b>", StringUtil.removeHtmlTag("<blockquote>q</blockquote> <b>x</b>", "b"));
		assertEquals("ok", StringUtil.toSecureHtml("<iframe src=\"http://e.example\"></iframe>ok"));
		// Attributes are dropped even when their values hold $ or /.
		assertEquals("<b>x</b>", StringUtil.toSecureHtml("<b title=\"US$\">x</b>"));
		assertEquals("<b>x</b>", StringUtil.toSecureHtml("<b title=\"a/b\">x</b>"));
		// img and h1 are removed, and the bare < is escaped.
		assertEquals("ok 1 &lt; 2", StringUtil.toSecureHtml("<img src=\"1.png\">ok<h1></h1> 1 < 2"));
	}

	@Test
	public void timesAndDurationsGoBothWays() {
		// 65123 ms is 1 minute 5.123 seconds, with milliseconds shown because the second flag is
		// true; 90061000 ms is 86400000 + 3600000 + 60000 + 1000, one day, hour, minute and
		// second.
		assertEquals("01m 05.123s", TimeHelper.formatDuration(65123, true, false));
		assertEquals("1d 01h 01m 01s", TimeHelper.formatDuration(90061000L, false, true));
		// Negative durations give N/A, even -500, which is under a second.
		assertEquals("N/A", TimeHelper.formatDuration(-1000, false, false));
		assertEquals("N/A", TimeHelper.formatDuration(-500, true, false));
		Date now = new Date();
		// stringFromDate and dateFromString round-trip to the millisecond, and text that does not
		// parse gives null.
		assertEquals(now, TimeHelper.dateFromString(TimeHelper.stringFromDate(now)));
		assertEquals(new Date(1710928800000L), TimeHelper.dateFromString("20240320100000+0000"));
		assertNull(TimeHelper.dateFromString("yesterday"));
		// Each instant takes the offset in force at that instant, whatever the date today.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
		try {
			long summer = 1719835200000L; // 2024-07-01 12:00 UTC, UTC+2
			long winter = 1705320000000L; // 2024-01-15 12:00 UTC, UTC+1
			// Summer adds 7200000 ms and winter 3600000 ms, two hours and one; localToGmt
			// subtracts the same amounts.
			assertEquals(summer + 7200000, TimeHelper.gmtToLocal(summer));
			assertEquals(winter + 3600000, TimeHelper.gmtToLocal(winter));
			assertEquals(summer, TimeHelper.localToGmt(summer + 7200000));
			assertEquals(winter, TimeHelper.localToGmt(winter + 3600000));
		} finally {
			TimeZone.setDefault(zone);
		}

		// 4215000 ms is 3600000 + 600000 + 15000, one hour, ten minutes and fifteen seconds, with
		// the zero days written out.
		assertEquals("0D01H10M15S", DurationHelper.toString(4215000));
		assertEquals(4215000, DurationHelper.fromString("0D01H10M15S"));
		// 86400000 + 7200000 = 93600000, so lowercase units and spaces are accepted; an unknown
		// unit or a repeated unit throws IllegalArgumentException.
		assertEquals(93600000, DurationHelper.fromString("1d 2h"));
		for (String bad : new String[] { "1x", "1M 2M" }) {
			try {
				DurationHelper.fromString(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}

		Duration duration = new Duration();
		duration.setDurationIn(2, Duration.DurationUnit.HOUR);
		duration.add(30, Duration.DurationUnit.MINUTE);
		// Two hours plus 30 minutes gives 150 minutes.
		assertEquals(150d, duration.getDurationIn(Duration.DurationUnit.MINUTE), 0d);
		assertEquals("Duration[02h 30m 00.000s]", duration.toString());
	}

	@Test
	public void naturalDatesAgainstAReferenceDate() {
		Calendar ref = Calendar.getInstance();
		// Clearing the calendar zeroes the milliseconds so that the returned Dates compare
		// exactly.
		ref.clear();
		ref.set(2024, Calendar.MARCH, 20, 10, 0, 0);
		Calendar expected = (Calendar) ref.clone();
		expected.set(2024, Calendar.MARCH, 21, 12, 0, 0);
		// "tomorrow at noon" gives the next day at 12:00, "in 1 week" seven days later at the same
		// time, and text that is not understood gives null.
		assertEquals(expected.getTime(), DateHelper.naturalInputDate("tomorrow at noon", ref.getTime()));
		expected.set(2024, Calendar.MARCH, 27, 10, 0, 0);
		assertEquals(expected.getTime(), DateHelper.naturalInputDate("in 1 week", ref.getTime()));
		assertNull(DateHelper.naturalInputDate("blah foo", ref.getTime()));
	}

	@Test
	public void recurrenceGivesTheNextRun() throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long monday8 = format.parse("2024-03-18 08:00").getTime();
		// Worked cases from a Monday 08:00 in UTC: with several entries the earliest one still
		// ahead wins, a daily time already passed moves to the next day, a Wednesday beats a
		// Monday time already passed, and a monthly day already passed moves to the next month.
		String[][] cases = {
				// pattern, cycle, next run from Monday 08:00
				{ "2024.03.21 at 10:00:00,2024.03.20 at 09:00:00", "one-time", "2024-03-20 09:00" },
				{ "08:40:00,08:10:00", "every-days", "2024-03-18 08:10" },
				{ "07:30:00", "every-days", "2024-03-19 07:30" },
				{ "Mon 18:00:00,Mon 09:00:00", "every-weeks", "2024-03-18 09:00" },
				{ "Wed 12:00:00,Mon 07:00:00", "every-weeks", "2024-03-20 12:00" },
				{ "15 10:00:00", "every-months", "2024-04-15 10:00" } };
		for (String[] c : cases) {
			RecurrencePattern pattern = new RecurrencePattern(c[0], c[1], "UTC");
			assertEquals(c[0], c[2], format.format(new Date(pattern.computeNextExecution(monday8))));
		}
		// A null pattern has no next run and gives -1.
		assertEquals(-1, new RecurrencePattern(null, "every-days", "UTC").computeNextExecution(monday8));
		// April has no 31st: the next run is on 31 May, not on 1 May.
		long april2 = format.parse("2024-04-02 08:00").getTime();
		assertEquals("2024-05-31 10:00", format.format(new Date(
				new RecurrencePattern("31 10:00:00", "every-months", "UTC").computeNextExecution(april2))));
		try {
			// An hour or minute out of range makes the constructor throw ParseException.
			new RecurrencePattern("25:99", "every-weeks");
			fail();
		} catch (ParseException expected) {
		}
	}

	@Test
	public void recurrenceTakesTheEarliestDayUnderAMondayFirstLocale() throws ParseException {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("de", "CH"));
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			RecurrencePattern pattern = new RecurrencePattern("Sun 10:00:00,Tue 10:00:00", "every-weeks", "UTC");
			long next = format.parse("2024-01-08 12:00").getTime();
			for (String expected : new String[] { "2024-01-09 10:00", "2024-01-14 10:00", "2024-01-16 10:00" }) {
				next = pattern.computeNextExecution(next + 1000);
				assertEquals(expected, format.format(new Date(next)));
			}
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void uniqueIdsSortByCreation() {
		String first = UUID.getDunesUniqueId();
		String second = UUID.getDunesUniqueId();
		// Ids are 25 characters and a later one sorts after an earlier one as a string; UUID
		// objects differ and their long ids increase.
		assertEquals(25, first.length());
		assertTrue(first.compareTo(second) < 0);
		UUID a = new UUID();
		UUID b = new UUID();
		assertNotEquals(a, b);
		assertTrue(a.getLongId() < b.getLongId());
		assertNotEquals(a.toString(), b.toString());
	}

	@Test
	public void retriersRetryThenGiveUpAsTold() {
		final AtomicInteger calls = new AtomicInteger();
		Callable<String> failsTwice = () -> {
			if (calls.incrementAndGet() < 3) {
				throw new IllegalStateException("not yet");
			}
			return "done";
		};
		// failsTwice throws on its first two calls and returns on the third, so BlockingRetrier
		// with a 1 ms pause and StubbornRetrier with three attempts both end with "done".
		assertEquals("done", BlockingRetrier.retryOperation(1, "op", failsTwice));
		calls.set(0);
		assertEquals("done", StubbornRetrier.retryAtAllCosts(3, 1, null, failsTwice));

		final IllegalStateException always = new IllegalStateException("always");
		Callable<String> fails = () -> {
			calls.incrementAndGet();
			throw always;
		};
		calls.set(0);
		try {
			// With a condition that answers false, all three attempts are made and the last error
			// comes back as the cause of a RuntimeException.
			StubbornRetrier.retryAtAllCosts(3, 1, () -> false, fails);
			fail();
		} catch (RuntimeException e) {
			assertSame(always, e.getCause());
			assertEquals(3, calls.get());
		}
		calls.set(0);
		try {
			// A predicate answering false for the error stops after a single call and throws with
			// that error as the cause.
			StubbornRetrier.retryAtAllCostsUnless(3, 1, null, fails, e -> false);
			fail();
		} catch (RuntimeException e) {
			assertSame(always, e.getCause());
			assertEquals(1, calls.get());
		}
		calls.set(0);
		// A condition answering true ends before any attempt and returns null.
		assertNull(StubbornRetrier.retryAtAllCosts(3, 1, () -> true, fails));
		assertEquals(0, calls.get());
		// BlockingRetrier retries until it succeeds; only an interrupted sleep ends it.
		Thread.currentThread().interrupt();
		try {
			BlockingRetrier.retryOperation(1, "op", fails);
			fail();
		} catch (RuntimeException e) {
			// With the interrupt flag set, the pause after the first failed attempt is cut short,
			// and the message names that attempt.
			assertEquals("Retrying interrupted after attempt 1", e.getMessage());
		}
	}

	@Test
	public void temporalValuesAreRebuiltAfterExpiry() throws InterruptedException {
		final AtomicInteger built = new AtomicInteger();
		// The lifetime is 300 ms; the 400 ms sleep below lets both values expire.
		TemporalVariable<Integer> value = new TemporalVariable<Integer>(300) {
			@Override
			public Integer newValue() {
				return built.incrementAndGet();
			}
		};
		final List<Integer> cleaned = new ArrayList<Integer>();
		CleanableTemporalVariable<Integer> cleanable = new CleanableTemporalVariable<Integer>(300) {
			@Override
			protected Integer newValue(Integer oldValue) {
				cleaned.add(oldValue);
				return built.incrementAndGet();
			}
		};
		assertEquals(Integer.valueOf(1), value.get());
		assertEquals(Integer.valueOf(2), cleanable.get());
		assertEquals(Integer.valueOf(1), value.get());
		assertEquals(Integer.valueOf(2), cleanable.get());
		Thread.sleep(400);
		// Reads within the lifetime return the cached 1 and 2; after expiry both are rebuilt as 3
		// and 4, and the cleanable one passes its previous value, null at first and then 2, to
		// newValue.
		assertEquals(Integer.valueOf(3), value.get());
		assertEquals(Integer.valueOf(4), cleanable.get());
		assertEquals(Arrays.asList(null, 2), cleaned);
	}

	@Test
	public void versionsCompareAndComeFromTheShippedFiles() {
		// MINOR bumps the second part and zeros the rest; MAJOR on four parts keeps four; SUBMINOR
		// on "2" pads to three parts, giving "2.0.1".
		assertEquals("1.3.0", VersionUtil.increment("1.2.3", VersionIncrement.MINOR));
		assertEquals("2.0.0.0", VersionUtil.increment("1.2.3.4", VersionIncrement.getFromStringValue("major")));
		assertEquals("2.0.1", VersionUtil.increment("2", VersionIncrement.SUBMINOR));
		// The size of the result is the position of the first differing part.
		assertEquals(2, VersionUtil.compareVersions("1.10.0", "1.9.2"));
		// The third part differs and the first version is smaller, so -3; missing parts count as 0
		// and null counts as "0"; trimVersion drops the non-numeric tail.
		assertEquals(-3, VersionUtil.compareVersions("1.2", "1.2.1"));
		assertEquals(0, VersionUtil.compareVersions("1.2", "1.2.0"));
		assertEquals(0, VersionUtil.compareVersions(null, "0"));
		assertEquals("1.2", VersionUtil.trimVersion("1.2.beta"));

		// These values are fixed in the resources the build reads, so changing those resources
		// breaks these assertions.
		assertEquals("1.0.0.1", VersionReader.getVersion());
		assertEquals("1.0.0", VersionReader.getAppVersion());
		assertEquals("1.0.0", VersionReader.getDbVersion());
		assertNotNull(VersionReader.getVCOLogo());
		assertEquals("1", DynamicInfo.getBuildNumber());
		assertEquals("Proofs and algorithms utilities", DynamicInfo.getApplicationName());
		assertEquals("2026-12-16", DynamicInfo.getBuildDate());

		// The last dot-separated part is the build number; "B12" decodes to build 12, and text
		// with no dot gives null.
		PluginVersionHelper.Version installed = PluginVersionHelper.decodeInstalledVersion("1.2.3.456");
		assertEquals("1.2.3", installed.version);
		assertEquals(456, installed.buildNumber);
		assertEquals("1.2.3.456", PluginVersionHelper.encodeInstalledVersion(installed));
		assertEquals(12, PluginVersionHelper.decodeInstalledVersion("B12").buildNumber);
		assertNull(PluginVersionHelper.decodeInstalledVersion("nodot"));
		// A higher third part gives 3, and with equal versions the result is the difference of
		// build numbers, 450 - 456 = -6.
		assertEquals(3, PluginVersionHelper.compareInstalledVersion(new PluginVersionHelper.Version("1.2.4", 1), installed));
		assertEquals(-6, PluginVersionHelper.compareInstalledVersion(new PluginVersionHelper.Version("1.2.3", 450), installed));
	}

	@Test
	public void localizatorAndComparators() {
		Localizator texts = new Localizator(null, "ch.dunes.util.localizator");
		// Arguments fill the resource's placeholders; a missing key comes back as its name in
		// brackets, and a missing bundle fails in the constructor.
		assertEquals("Hello Bob", texts.getResourceString("greeting", "Bob"));
		assertEquals("Plain", texts.getResourceString("plain"));
		assertTrue(texts.hasKey("plain"));
		assertFalse(texts.hasKey("nope"));
		assertEquals("[nope]", texts.getResourceString("nope"));
		try {
			new Localizator(null, "ch.dunes.util.missing");
			fail();
		} catch (RuntimeException expected) {
		}

		List<String> words = new ArrayList<String>(Arrays.asList("ccc", "a", null, "bb"));
		// DynamicComparator sorts by the result of evaluating "length()" on each element, with
		// null first.
		Collections.sort(words, new DynamicComparator("length()"));
		assertEquals(Arrays.asList(null, "a", "bb", "ccc"), words);
		// equals ignores case and accents, while equalsWithoutCollation still tells case apart;
		// compare puts null below any value.
		assertTrue(ObjectCompare.equals("tete", "T\u00c9TE"));
		assertFalse(ObjectCompare.equalsWithoutCollation("tete", "TETE"));
		assertTrue(ObjectCompare.compare("tete", "tEtu") < 0);
		assertTrue(ObjectCompare.compare(1, null) > 0);
	}

	@Test
	public void sizesAddressesAndNames() throws Exception {
		assertEquals("999 Bytes", SizeHelper.formatBytesSize(new BigDecimal(999)));
		// Byte sizes divide by 1024, so 1000 bytes is 0.977 KB to three places, while bit sizes
		// divide by 1000, so 1500000000 bits is 1.5 Gb.
		assertEquals("0.977 KB", SizeHelper.formatBytesSize(new BigDecimal(1000)));
		assertEquals("-2 KB", SizeHelper.formatBytesSize(new BigDecimal(-2048)));
		assertEquals("1 Mb", SizeHelper.formatBitsSize(new BigDecimal(1000000)));
		assertEquals("1.5 Gb", SizeHelper.formatBitsSize(new BigDecimal(1500000000L)));

		InetAddress address = InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 1, (byte) 200 });
		// Addresses are written in dotted form, with ":port" appended for a socket address, and
		// areAddressEqual matches the same address however it was obtained.
		assertEquals("192.168.1.200", AddressHelper.getStringFor(address));
		assertEquals("192.168.1.200:8080", AddressHelper.getStringFor(new InetSocketAddress(address, 8080)));
		assertTrue(AddressHelper.areAddressEqual(address, InetAddress.getByName("192.168.1.200")));
		assertFalse(AddressHelper.areAddressEqual(address, InetAddress.getByName("127.0.0.1")));

		// Worked case: ':' becomes '-', '/' becomes '_', '*' becomes '+', and both '?' and the
		// space become '_'.
		assertEquals("a-b_c+d__e.txt", CharacterHelper.substituteInvalidCharacters("a:b/c*d? e.txt"));
		// The match ignores accents, so "brulee" is found at index 6; a needle longer than the
		// text gives -1.
		assertEquals(6, CollatorHelper.indexOfString("Cr\u00e8me br\u00fbl\u00e9e", "brulee"));
		assertEquals(-1, CollatorHelper.indexOfString("abc", "abcd"));

		List<Date> dates = Arrays.asList(new Date(1), new Date(2));
		// deepCopy clones every element, so the copy is equal but not the same objects; a String,
		// which is not cloneable, makes it throw IllegalArgumentException.
		Collection<Date> copy = CollectionCopyHelper.deepCopy(dates);
		assertEquals(dates, new ArrayList<Date>(copy));
		assertNotSame(dates.get(0), copy.iterator().next());
		try {
			CollectionCopyHelper.deepCopy(Arrays.asList("not cloneable"));
			fail();
		} catch (IllegalArgumentException expected) {
		}

		ScriptingObjectName name = new ScriptingObjectName("dunes:test=true,type=me");
		// Wildcards work in the domain and in values, a trailing * allows more keys, and values
		// compare without case; a wrong value, an unknown key or another domain does not match.
		assertTrue(name.isMatching("dunes:*"));
		assertTrue(name.isMatching("du*:test=TRUE,*"));
		assertTrue(name.isMatching("dunes:test=*"));
		assertFalse(name.isMatching("dunes:test=false,*"));
		assertFalse(name.isMatching("dunes:other=1,*"));
		assertFalse(name.isMatching("dunes2:*"));
		try {
			// A name holding wildcards cannot be the one tested against another name, and a key
			// without '=' fails to parse.
			new ScriptingObjectName("du*:*").isMatching(name);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			new ScriptingObjectName("dunes:test");
			fail();
		} catch (ParseException expected) {
		}

		CommandLineArgs args = new CommandLineArgs(new String[] { "-v", "-f", "file.txt" });
		// containsKeywordFrom takes a comma-separated list; getKeywordValue returns the argument
		// after the keyword, and here, with nothing after the asked keyword, the given default.
		assertTrue(args.containsKeywordFrom("-x,-v"));
		assertFalse(args.containsKeyword("-x"));
		assertEquals("file.txt", args.getKeywordValue("-f"));
		assertEquals("none", args.getKeywordValue("file.txt", "none"));
	}

	/**
	 * Its public method twice is the one InvocationTask calls by name below.
	 */
	public static class Target {
		public String twice(String value) {
			return value + value;
		}
	}

	@Test
	public void tasksRunAndTheKeeperInterrupts() throws Exception {
		final CountDownLatch runs = new CountDownLatch(2);
		Timer timer = new Timer(true);
		JitterTask jitter = JitterTask.scheduleJitterTask(timer, new TimerTask() {
			@Override
			public void run() {
				runs.countDown();
			}
		}, 20, 20);
		// With a 20 ms delay and period, the inner task must run at least twice within five
		// seconds.
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		jitter.cancel();
		timer.cancel();
		// A run the timer has already taken when cancel comes does nothing.
		final List<TimerTask> taken = new ArrayList<>();
		// This Timer only records what is scheduled, so the task taken can be run by hand after
		// cancel.
		Timer taking = new Timer(true) {
			@Override
			public void schedule(TimerTask task, long delay) {
				taken.add(task);
			}
		};
		final AtomicInteger innerRuns = new AtomicInteger();
		jitter = JitterTask.scheduleJitterTask(taking, new TimerTask() {
			@Override
			public void run() {
				innerRuns.incrementAndGet();
			}
		}, 20, 20);
		jitter.cancel();
		taken.get(0).run();
		assertEquals(0, innerRuns.get());
		assertEquals(1, taken.size());
		taking.cancel();

		final AtomicInteger callbacks = new AtomicInteger();
		// InvocationTask calls twice("ab") by name; with an Integer argument no method matches and
		// the result is null, yet the callback runs both times.
		InvocationTask task = new InvocationTask(new Target(), "twice", "ab", callbacks::incrementAndGet);
		task.run();
		assertEquals("abab", task.getResult());
		InvocationTask missing = new InvocationTask(new Target(), "twice", 1, callbacks::incrementAndGet);
		missing.run();
		assertNull(missing.getResult());
		assertEquals(2, callbacks.get());

		long start = System.currentTimeMillis();
		// The keeper interrupts the thread that created it after about 100 ms, cutting the
		// ten-second sleep short.
		TimeKeeper keeper = new TimeKeeper(100);
		try {
			Thread.sleep(10000);
			fail();
		} catch (InterruptedException expected) {
		}
		keeper.join();
		long took = System.currentTimeMillis() - start;
		assertTrue(String.valueOf(took), took >= 100 && took < 10000);
		// Interrupted when the work is done, the keeper ends and leaves its parent alone.
		keeper = new TimeKeeper(100);
		keeper.interrupt();
		keeper.join();
		// Sleeping 200 ms, past the keeper's 100 ms, shows that no late interrupt arrives after
		// the keeper was interrupted.
		Thread.sleep(200);
		assertFalse(Thread.interrupted());
		// Nanoseconds near their upper limit carry into the milliseconds.
		for (int i = 0; i < 20; i++) {
			// The random upper bound sits at 999999 nanoseconds, the top of the nanosecond range.
			ThreadHelper.randomSleep(0, 999999);
		}

		CallTimer calls = new CallTimer();
		for (int i = 0; i < 2; i++) {
			calls.markStart();
			Thread.sleep(20);
			calls.markEnd();
		}
		assertEquals(2, calls.getNumberOfCall());
		// Each of the two marked calls spans a 20 ms sleep, so min is at least 20 and the total at
		// least 40.
		assertTrue(calls.getMin() >= 20 && calls.getMax() >= calls.getMin());
		assertTrue(calls.getTotalTime() >= 40);
		assertSame(CallTimer.getSharedCallTimer("shared"), CallTimer.getSharedCallTimer("shared"));
		// The same name returns the same shared timer, and an empty name returns null.
		assertNull(CallTimer.getSharedCallTimer(""));
	}

	@Test
	public void licenceKeysRefuseAWrongKey() {
		try {
			// Both decoders refuse a malformed input with InvalidKeyException.
			Gargamel.ungargamel("not-a-key", "validator");
			fail();
		} catch (InvalidKeyException expected) {
		}
		try {
			Azrael.unazrael("not-a-key", "validator");
			fail();
		} catch (InvalidKeyException expected) {
		}
	}
}
