package ch.dunes.util;

import java.io.PrintStream;
import java.util.Random;

public class ThreadHelper {

    public static final double RATE = 0.10d;

    /**
     * Like sleep but in a random way.<br/>
     *
     * The real time is TIME +- TIME * {@value #RATE}.
     *
     * @param time the time to sleep in milliseconds
     * @throws InterruptedException if the thread is interrupted while sleeping
     */
    public static void randomSleep(long time) throws InterruptedException {
        if (time <= 0) return;
        randomSleep(time, 0);
    }

    /**
     * Like sleep but in a random way.<br/>
     *
     * The real time is TIME +- TIME * {@value #RATE}.
     *
     * @param time the time to sleep in milliseconds
     * @throws InterruptedException if the thread is interrupted while sleeping
     */
    public static void randomSleep(long time, int nano)
            throws InterruptedException {
        long off = 0;
        int off2 = 0;
        // Seeding from the clock gives the same offsets to calls made in the same millisecond.
        Random rand = new Random(System.currentTimeMillis());
        if (time > 10) {
            // The offset is in the range ±(time * RATE - 1), so 1000 ms sleeps 901..1099 ms; time
            // 10 or less gets no offset because the cast could make the modulus zero.
            off = rand.nextLong() % ((long) (time * RATE));
        }
        if (nano > 10) {
            // For nano 11..19, nano * RATE casts to 1, so off2 is always 0; nano + off2 above
            // 999999 carries into the milliseconds.
            off2 = rand.nextInt() % ((int) (nano * RATE));
        }
        Thread.sleep(time + off + (nano + off2) / 1000000, (nano + off2) % 1000000);
    }

    /**
     * Dump this thread's stack trace
     *
     * @param out the PrintStream to dump in
     */
    public static void dumpStackTrace(PrintStream out) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        out.println("Dump thread stack : " + Thread.currentThread().getName());
        // first element is skipped
        for (int i = 1; i < elements.length; i++) {
            out.println(elements[i]);
        }
    }

}
