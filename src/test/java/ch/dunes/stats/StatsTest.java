/*
 * Exercises call statistics: CallTracer counts and times named calls through begin and end
 * watchers, CallCollectorItem renders one owner and action entry as XML or CSV, and
 * CallCollectorCenter groups collectors and keeps calls only between beginCollection and
 * endCollection. Results are read back as items keyed by action, or as text caught from a log4j
 * logger that writes bare messages into a StringWriter. The last test registers a collector from
 * another thread while a collection is beginning and checks that it is kept.
 */
package ch.dunes.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import ch.dunes.login.ldap.LdapCallCollector;

public class StatsTest {

	/**
	 * Keys the items by action name; when two items share an action, the last one wins.
	 */
	private static Map<String, CallCollectorItem> byAction(Collection<CallCollectorItem> items) {
		Map<String, CallCollectorItem> result = new HashMap<String, CallCollectorItem>();
		for (CallCollectorItem item : items) {
			result.put(item.getAction(), item);
		}
		return result;
	}

	private static Logger logger(String name, StringWriter out) {
		Logger log = Logger.getLogger(name);
		// With additivity off, messages do not reach parent appenders, so the StringWriter holds
		// only what this logger writes.
		log.setAdditivity(false);
		log.addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
		return log;
	}

	@Test
	public void tracerCountsTimesAndConcurrency() throws Exception {
		CallTracer tracer = new CallTracer("t");
		CallTracer.CallWatcher first = tracer.begin("load");
		// Two begins before either end make max-concurence 2, and since both calls span the 20 ms
		// sleep, min is at least 20.
		CallTracer.CallWatcher second = tracer.begin("load");
		Thread.sleep(20);
		first.end();
		second.end();
		// The action name is 5 + 85 = 90 characters, long enough for the dump to shorten it.
		String longName = "save-" + "x".repeat(85);
		tracer.begin(longName).end();
		// NullWatcher.end is called with no begin and must add nothing; the element size stays 2,
		// for "load" and the long name.
		CallTracer.NullWatcher.end();

		assertEquals(2, tracer.getElementSize());
		Map<String, CallCollectorItem> items = byAction(tracer.getCollectedItems("owner"));
		CallCollectorItem load = items.get("load");
		assertEquals("owner", load.getOwner());
		assertEquals(2, load.get("count"));
		assertEquals(2, load.get("max-concurence"));
		long min = (Long) load.get("min"), mean = (Long) load.get("mean"), max = (Long) load.get("max");
		assertTrue(20 <= min && min <= mean && mean <= max);
		assertEquals(1, items.get(longName).get("max-concurence"));

		StringWriter out = new StringWriter();
		tracer.dumpStatistics("t", logger("stats.tracer", out));
		// Worked layout: the owner "t" is padded with 29 spaces to 30 columns, and the
		// 90-character name is shown as "..." plus its last 77 characters, 80 in all.
		String expected = "t" + " ".repeat(29) + " --> ..." + longName.substring(longName.length() - 77) + " count=1;";
		assertTrue(out.toString(), out.toString().contains(expected));
		tracer.clear();
		assertEquals(0, tracer.getElementSize());
	}

	@Test
	public void tracerCountsEndsFromTwoThreads() throws Exception {
		// Counts are lost only now and then, so the calls are made in several rounds.
		for (int round = 0; round < 10; round++) {
			CallTracer tracer = new CallTracer("t");
			Runnable calls = () -> {
				for (int i = 0; i < 200000; i++)
					tracer.begin("load").end();
			};
			Thread other = new Thread(calls);
			other.start();
			calls.run();
			other.join();
			assertEquals(400000, byAction(tracer.getCollectedItems("owner")).get("load").get("count"));
		}
	}

	@Test
	public void itemDumpsToXmlAndCsv() throws Exception {
		CallCollectorItem item = new CallCollectorItem("ldap", "search");
		item.put("count", 3);
		StringBuilder xml = new StringBuilder();
		item.dumpToXml(xml);
		// One put key follows owner and action as an XML attribute; in CSV each field, the last
		// one included, is followed by ", ".
		assertEquals("<item owner='ldap' action='search' count='3' />\n", xml.toString());
		StringBuilder csv = new StringBuilder();
		item.dumpToCsv(csv);
		assertEquals("ldap, search, 3, \n", csv.toString());
	}

	@Test
	public void centerCollectsFromItsCollectors() {
		CallCollectorCenter shared = CallCollectorCenter.getSharedCenter();
		// getSharedCenter returns the same instance on every call, and that instance is named
		// "global".
		assertSame(shared, CallCollectorCenter.getSharedCenter());
		assertEquals("global", shared.getCollectorName());
		CallCollectorCenter center = new CallCollectorCenter("stats-test");
		LdapCallCollector collector = new LdapCallCollector();
		shared.registerCallCollector(center);
		center.registerCallCollector(collector);
		try {
			assertTrue(shared.getRegisteredCollector().contains("stats-test"));
			StringWriter out = new StringWriter();
			Logger log = logger("stats.center", out);
			center.dumpToLogger(log);
			// Dumping before any beginCollection produces the "never called" header instead of a
			// start time.
			assertTrue(out.toString().startsWith("stats-test: Dumping call (beginCollection never called)"));

			// Calls marked before beginCollection ("before") and after endCollection ("after") are
			// not kept, so the items below hold only "search" with count 2.
			collector.markBegin("before").end();
			center.beginCollection();
			assertEquals(CallCollectorState.collecting, center.getState());
			collector.markBegin("search").end();
			collector.markBegin("search").end();
			center.endCollection();
			collector.markBegin("after").end();
			assertEquals(CallCollectorState.idle, center.getState());

			Map<String, CallCollectorItem> items = byAction(center.getCollectedItems());
			assertEquals(1, items.size());
			assertEquals(2, items.get("search").get("count"));
			out.getBuffer().setLength(0);
			center.dumpToLogger(log);
			assertTrue(out.toString().startsWith("stats-test: Dumping call from '"));
			// The owner "ldap" is padded to 30 columns, the same layout as the tracer dump.
			assertTrue(out.toString().contains("ldap" + " ".repeat(26) + " --> search"));
		} finally {
			// Unregistering in finally keeps the process-wide shared center from holding this
			// test's center after the test, even when an assertion fails.
			shared.unregisterCallCollector(center);
		}
		assertFalse(shared.getRegisteredCollector().contains("stats-test"));
	}

	@Test
	public void centerRegistersWhileACollectionBegins() throws Exception {
		CallCollectorCenter center = new CallCollectorCenter("outer");
		CountDownLatch inside = new CountDownLatch(1), registered = new CountDownLatch(1);
		ICallCollector[] collectors = new ICallCollector[3];
		for (int i = 0; i < 2; i++) {
			collectors[i] = new CallCollectorCenter("inner" + i) {
				@Override
				public void beginCollection() {
					// The first collector begun waits a while for the registration of the other thread.
					if (inside.getCount() > 0) {
						inside.countDown();
						try {
							// The wait is capped at 500 ms so the test cannot hang if the other
							// thread never registers.
							registered.await(500, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			};
			center.registerCallCollector(collectors[i]);
		}
		collectors[2] = new CallCollectorCenter("late");
		Thread other = new Thread(() -> {
			try {
				inside.await();
			} catch (InterruptedException e) {
				return;
			}
			center.registerCallCollector(collectors[2]);
			registered.countDown();
		});
		other.start();
		// beginCollection runs on this thread; the first inner center it begins signals the other
		// thread, which registers "late" while the begin is still under way, and all three
		// collectors must be registered afterwards.
		center.beginCollection();
		other.join();
		assertEquals(3, center.getRegisteredCollector().size());
	}
}
