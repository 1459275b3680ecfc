/*
 * Adds up call durations measured between markStart and markEnd, keeping the count, total, minimum
 * and maximum, and offers instances shared by name through a static registry. The constructor that
 * takes a name and a period also starts a daemon Timer that prints the running total once per
 * period; the no-argument constructor starts none. markStart must come before each markEnd,
 * because the single startTime field holds one open call at a time.
 */
package ch.dunes.util;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class CallTimer {

	private long startTime;
	private int nbValues;
	private long sum;
	/**
	 * These extreme starting values let the first markEnd replace both; until a call is recorded,
	 * getMax and getMin return the sentinels.
	 */
	private long max = Long.MIN_VALUE;
	private long min = Long.MAX_VALUE;

	/**
	 * Named timers live for as long as the class is loaded, and this code never removes an entry.
	 */
	private static Hashtable<String, CallTimer> _callTimers = new Hashtable<String, CallTimer>();

	/**
	 * Get a shared call timer, create a new if needed
	 * 
	 * @param name_
	 *            the name of the CallTimer
	 */
	public static CallTimer getSharedCallTimer(String name_) {
		// A null or empty name returns null instead of a timer.
		if (name_ == null || name_.equals("")) {
			return null;
		}

		CallTimer callTimer = _callTimers.get(name_);
		if (callTimer == null) {
			// Shared timers print their total every 20000 ms.
			callTimer = new CallTimer(name_, 20000);
			_callTimers.put(name_, callTimer);
		}
		return callTimer;
	}
	
	/**
	 * Constructor CallTimer
	 */
	public CallTimer() {
	}

	/**
	 * Constructor CallTimer
	 * 
	 * @param name_ The name for printed message
	 * @param period_ The delay time between print message
	 */
	public CallTimer(final String name_, final long period_) {
		TimerTask task = new TimerTask() {
			public void run() {
				System.out.println("CallTimer(" + name_ + ") --> Time elasped '" + getTotalTime() + "'");
			}
		};

		// A daemon timer does not keep the JVM alive; the first print comes one full period after
		// construction.
		Timer timer = new Timer(true);
		timer.schedule(task, period_, period_);
	}

	/**
	 * Start call
	 */
	public void markStart() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * End call
	 */
	public void markEnd() {
		final long time = System.currentTimeMillis() - startTime;

		max = time > max ? time : max;
		min = time < min ? time : min;

		sum += time;
		nbValues++;
	}

	/**
	 * Get max value
	 * 
	 * @return a long
	 */
	public long getMax() {
		return max;
	}

	/**
	 * Get min value
	 * 
	 * @return a long
	 */
	public long getMin() {
		return min;
	}

	/**
	 * Get mean value
	 * 
	 * @return a double
	 */
	public double getMean() {
		try {
			// sum / nbValues is integer division widened to double, so 251 ms over 2 calls gives
			// 125.0. With no calls, the ArithmeticException is caught and 0 is returned.
			return sum / nbValues;
		} catch (Exception e) {
			return 0D;
		}
	}

	/**
	 * Get total time
	 * 
	 * @return a long
	 */
	public long getTotalTime() {
		return sum;
	}

	/**
	 * Get total number of call
	 * 
	 * @return a int
	 */
	public int getNumberOfCall() {
		return nbValues;
	}

	/**
	 * Reinitialize data
	 */
	public void reset() {
		// reset clears the statistics only; a periodic print task that is already running keeps
		// running.
		max = Long.MIN_VALUE;
		min = Long.MAX_VALUE;
		sum = 0;
		nbValues = 0;
	}

	/**
	 * This method is used for test purpose
	 * 
	 * @param args_
	 */
	public static void main(String[] args_) {
		// Times 50 sleeps of about 100 ms on a low-priority thread and prints the mean, max and
		// min after each one.
		Runnable runnable = new Runnable() {
			public void run() {
				CallTimer timer = new CallTimer();
				for (int t = 0; t < 50; t++) {
					try {
						timer.markStart();
						Thread.sleep(100, 1);
						timer.markEnd();
					} catch (InterruptedException e) {
						System.exit(0);
					}

					System.out.println("\nMean : " + timer.getMean() + "ms");
					System.out.println("Max : " + timer.getMax() + "ms Min :" + timer.getMin() + "ms");
				}
			}
		};

		Thread t = new Thread(runnable, "Test");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
}
