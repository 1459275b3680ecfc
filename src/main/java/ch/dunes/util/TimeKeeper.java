package ch.dunes.util;

/**
 * This allows a thread to insure a certain amount of work is done in no more than
 * "timeout" milliseconds.  If the work takes longer to complete, the main worker
 * thread will be interruped.
 */
public class TimeKeeper extends Thread {

    private final long timeout;
    private final Thread parent;
    private long timerStart;

    // Note our parent thread
    public TimeKeeper(long timeout) {
        // The creating thread is the one interrupted on timeout, so the keeper must be built on
        // the worker thread.
        parent = Thread.currentThread();
        this.timeout = timeout;

        // Now start the new process.
        this.start();
    }

    @Override
    public void run() {
        // Start our timer
        timerStart = System.currentTimeMillis();

        // Now, while waiting for the timer do so in slices
        long waitTime = timeout;
        // The remaining time is recomputed after each wake-up, so an early wake does not end the
        // wait early; an interrupt (the work is done) stops the keeper.
        while (waitTime > 0) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException ie) {
                return;
            }
            final long timeNow = System.currentTimeMillis();
            waitTime = timeout - (timeNow - timerStart);
        }
        // Time is up, interrupt the parent thread
        parent.interrupt();
    }
}
