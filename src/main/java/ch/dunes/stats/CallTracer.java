/*
 * Records per-method timing statistics and, optionally, per-thread call trees. begin(methodName)
 * finds or creates the StatisticElement for that method in callTable and returns a CallWatcher
 * stamped with its start time. Calling end() on the watcher folds the duration into that element's
 * count, min, max, total and peak concurrency. When a debug-enabled stack-trace logger is set,
 * each watcher is also pushed onto a per-thread StackInfo tree shared by every tracer. Ending the
 * root watcher logs the nested tree if it lasted at least MinTime. Statistics are output as padded
 * log lines or as CallCollectorItem records.
 */
package ch.dunes.stats;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class CallTracer {

	private final Hashtable<String, StatisticElement> callTable = new Hashtable<String, StatisticElement>();

	private static final WeakHashMap<Thread, StackInfo> perThreadStack = new WeakHashMap<Thread, StackInfo>();
	private static Logger stackTraceLogger;
	private static DateFormat format = new SimpleDateFormat("mm:ss.SSS");
	private String name;

	/**
	 * The default of -1 is below any non-negative duration, so unless it is changed every finished
	 * root tree is printed.
	 */
	private static long MinTime = -1;

	static {
		// Read once at class load; if the value fails to parse, MinTime stays -1 and only the
		// property name is logged as an error.
		String min = System.getProperty("com.vmware.debug.call-tracer.log-time-threshold");
		if (min != null) {
			try {
				Logger.getLogger(CallTracer.class).info("com.vmware.debug.call-tracer.log-time-threshold=" + min);
				MinTime = Long.parseLong(min);
			} catch (Exception ex) {
				Logger.getLogger(CallTracer.class)
						.error("com.vmware.debug.call-tracer.log-time-threshold");
			}
		}
	}

	// A dummy watcher
	public final static CallWatcher NullWatcher = new CallWatcher(null) {
		public void end() {
			// do nothing, the computation is not made.
		}
	};

	public CallTracer() {

	}

	public CallTracer(String name) {
		this.name = name;
	}

	public CallWatcher begin(String methodName) {

		CallWatcher watcher;
		// The lookup-and-create runs under one lock so concurrent first calls for the same method
		// share a single element; the stack push happens under the same lock.
		synchronized (callTable) {
			StatisticElement elm = callTable.get(methodName);
			if (elm == null) {
				elm = new StatisticElement(this.name, methodName);
				callTable.put(methodName, elm);
			}
			watcher = elm.markBegin();
			beginStackWatcher(watcher);
		}

		return watcher;
	}

	public Iterator<StatisticElement> currentIterator() {
		// Copies the values into a Vector, so methods added by later begin calls do not disturb an
		// iteration in progress.
		return new Vector<StatisticElement>(callTable.values()).iterator();
	}

	public long getElementSize() {
		return this.callTable.size();
	}

	public void clear() {
		this.callTable.clear();
	}

	public void dumpStatistics(String name, Logger log) {
		StringBuilder buffer = new StringBuilder();
		Iterator<StatisticElement> iterator = currentIterator();
		while (iterator.hasNext()) {
			buffer.setLength(0);
			StatisticElement element = iterator.next();

			// Fixed column widths keep the log lines aligned; over-long fields are cut from the
			// left by appendString.
			appendString(buffer, name, 30);
			buffer.append(" --> ");
			appendString(buffer, element.getMethod(), 80);
			appendString(buffer, " count=" + element.getCount() + ";", 13);
			appendString(buffer, " max-conc.=" + element.getMaxConcurence() + " ;", 26);
			appendString(
					buffer,
					" (" + element.getMin() + " < " + element.getMean()
							+ " > " + element.getMax() + ") ", 25);

			log.info(buffer.toString());
		}
	}

	public Collection<CallCollectorItem> getCollectedItems(String name) {
		Vector<CallCollectorItem> result = new Vector<CallCollectorItem>();
		Iterator<StatisticElement> iterator = currentIterator();
		while (iterator.hasNext()) {
			result.add(createItem(name, iterator.next()));
		}
		return result;
	}

	CallCollectorItem createItem(String name, StatisticElement element) {
		// The caller's name becomes the item owner, not this tracer's own name.
		CallCollectorItem item = new CallCollectorItem(name, element.getMethod());
		item.put("count", element.getCount());
		item.put("min", element.getMin());
		item.put("max", element.getMax());
		item.put("mean", element.getMean());
		item.put("max-concurence", element.getMaxConcurence());
		return item;
	}

	private void appendString(StringBuilder buffer, String element, int size) {
		// Pads with spaces up to size. If the text is as long as size or longer, it keeps the last
		// size-3 characters after "...". For example, size 13 and length 15 give toAdd -2 and
		// substring(5): ten characters plus "..." make 13.
		int toAdd = size - element.length();
		if (toAdd < 1) {
			buffer.append("...");
			buffer.append(element.substring(-(toAdd - 3)));
		} else {
			buffer.append(element);
			for (int i = 0; i < toAdd; i++) {
				buffer.append(' ');
			}
		}
	}

	public static void setStackTraceLogger(Logger log) {
		stackTraceLogger = log;
	}

	public static boolean stackTraceEnabled() {
		return (stackTraceLogger != null)
				&& (stackTraceLogger.isDebugEnabled());
	}

	private static void beginStackWatcher(CallWatcher watcher) {
		// When tracing is off at begin time nothing is pushed; if debug is switched on before end,
		// endStackWatcher finds no entry and logs an error.
		if (!stackTraceEnabled()) {
			return;
		}
		synchronized (perThreadStack) {
			Thread t = Thread.currentThread();
			StackInfo si = perThreadStack.get(t);
			// The StackInfo constructor adds the new node to its parent's children, so the pushes
			// build a tree whose top is the thread's current call.
			if (si == null) {
				si = new StackInfo(null, watcher);
			} else {
				si = new StackInfo(si, watcher);
			}
			perThreadStack.put(t, si);
		}
	}

	private static void endStackWatcher(CallWatcher watcher) {
		if (!stackTraceEnabled()) {
			return;
		}
		synchronized (perThreadStack) {
			Thread t = Thread.currentThread();
			StackInfo si = perThreadStack.get(t);
			if (si == null) {
				Logger.getLogger(CallTracer.class).error("Try to end a call trace, without starting it");
				return;
			}
			// Only the innermost open call of the thread can be ended; any other watcher is
			// reported and the stack is left as it was.
			if (si.watcher != watcher) {
				Logger.getLogger(CallTracer.class).error("Try to end a call trace, with a different caller");
				return;
			}
			// it's a root, we dump it.
			if (si.isRoot()) {
				dumpStackTrace(si);
				perThreadStack.remove(t);
			} else {
				// Pops back to the parent; the ended node stays in the parent's children so the
				// root dump still prints it.
				si = si.parent;
				perThreadStack.put(t, si);
			}
		}
	}

	private static void dumpStackTrace(StackInfo info) {
		long total = (info.watcher.end - info.watcher.begin);
		if (total < MinTime) {
			return;
		}
		StringBuilder line = new StringBuilder();
		line.append("\n");
		try {
			dumpStackTrace(line, 0, info, info.watcher.begin);
			stackTraceLogger.debug(line);
		} catch (Exception e) {
			stackTraceLogger.error("Error printing stack trace", e);
		}
	}

	private static void dumpStackTrace(Appendable line, int level, StackInfo info, long reference) throws Exception {

		// Times are shown as offsets from the root's start; each nesting level indents by five
		// spaces, with "+" marking an entry and "-" marking an exit.
		line.append("(" + format.format(new Date(info.watcher.begin - reference)) + ")"); 
		for (int i = 0; i < level; i++) {
			line.append("     ");
		}
		line.append(" + ");

		if (info.watcher.element.name != null) {
			line.append(info.watcher.element.name + ": ");
		}
		line.append(info.watcher.element.method);
		line.append("\n");
		for (StackInfo child : info.children) {
			dumpStackTrace(line, level + 1, child,reference);
		}
		line.append("(" + format.format(new Date(info.watcher.end - reference)) + ")"); 
		for (int i = 0; i < level; i++) {
			line.append("     ");
		}
		line.append(" - "); 
		if (info.watcher.element.name != null) {
			line.append(info.watcher.element.name + ": ");
		}
		line.append(info.watcher.element.method);
		line.append("\n");
	}

	/**
	 * The begin and end fields are package-visible so that the dump code can read them directly.
	 */
	public static class CallWatcher {
		StatisticElement element;
		long begin;
		long end;

		public CallWatcher(StatisticElement e) {
			this.element = e;
		}

		// called just before doing the operation
		public void begin() {
			begin = System.currentTimeMillis();
		}

		// called just after the operation
		public void end() {
			// Delegates to the element, which records the end time only while this watcher is
			// still pending.
			element.markEnd(this);
		}

		// called at the end
		private void _end() {
			this.end = System.currentTimeMillis();
		}
	}

	public static class StatisticElement {

		private Vector<CallWatcher> pendingWatcher = new Vector<CallWatcher>();

		String method;
		String name;
		/**
		 * Starts at Long.MAX_VALUE so the first duration replaces it; it keeps that value until a
		 * call ends.
		 */
		long min = Long.MAX_VALUE;
		long max;
		long total;
		int count;
		int maxConcurence;

		public StatisticElement(String elementName, String methodName) {
			this.method = methodName;
			this.name = elementName;
		}

		public int getMaxConcurence() {
			return maxConcurence;
		}

		public long getMean() {
			// Integer division truncates: a total of 7 over a count of 2 gives 3.
			if (count > 0)
				return total / count;
			else
				return 0;
		}

		public CallWatcher markBegin() {
			CallWatcher result = null;
			synchronized (pendingWatcher) {
				result = new CallWatcher(this);
				pendingWatcher.add(result);
				// The pending count includes the new watcher: two calls still open plus this one
				// give a concurrency of 3.
				int concurence = pendingWatcher.size();
				maxConcurence = (concurence > maxConcurence) ? concurence
						: maxConcurence;
				result.begin();
			}
			return result;
		}

		public void markEnd(CallWatcher watcher) {
			synchronized (pendingWatcher) {
				// Stamping the end time and popping the stack happen only for a pending watcher,
				// but the statistics below are updated on every call. A call that began at 100 and
				// ended at 160 adds 60 to the total.
				if (pendingWatcher.contains(watcher)) {
					pendingWatcher.remove(watcher);
					watcher._end();
					endStackWatcher(watcher);
				}
				long duration = (watcher.end - watcher.begin);
				min = (duration < min) ? duration : min;
				max = (duration > max) ? duration : max;
				count++;
				total += duration;
			}
		}

		public long getMin() {
			return min;
		}

		public long getMax() {
			return max;
		}

		public int getCount() {
			return count;
		}

		public long getTotal() {
			return total;
		}

		public String getMethod() {
			return method;
		}
	}

	/**
	 * One node of a thread's call tree, pointing up to its enclosing call and down to the calls
	 * made inside it.
	 */
	private static class StackInfo {
		private StackInfo parent;
		private CallWatcher watcher;
		private final List<StackInfo> children = new Vector<StackInfo>();

		public StackInfo(StackInfo p, CallWatcher w) {
			parent = p;
			watcher = w;
			if (p != null) {
				p.children.add(this);
			}
		}

		public boolean isRoot() {
			return parent == null;
		}
	}

	/**
	 * @return the minTime
	 */
	public static long getMinTime() {
		return MinTime;
	}

	/**
	 * @param minTime the minTime to set
	 */
	public static void setMinTime(long minTime) {
		MinTime = minTime;
	}
}
