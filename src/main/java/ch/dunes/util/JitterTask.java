package ch.dunes.util;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Task for repetitive execution of an inner task. Each run is scheduled as a
 * one-shot task on the given timer, with a random jitter of up to +/- 10 % of
 * the delay.
 */
public class JitterTask extends TimerTask {

    private TimerTask            innerTask     = null;
    private TimerTask            executionTask = null;
    private Timer                innerTimer    = null;
    private boolean              reschedule    = true;
    private long                 period        = 0;

    /**
     * Starts the cycle: the first run comes after delay, and every later run after period plus the
     * inner task's run time, each jittered.
     */
    public static JitterTask scheduleJitterTask(Timer t, TimerTask task, long delay, long period) {
        JitterTask jTask = new JitterTask(task, period);
        jTask.executeWithTimer(t, delay);
        return jTask;
    }
    
    private JitterTask (TimerTask innerTask, long period) {
        this.innerTask = innerTask;
        this.period = period;
    }

    private void executeWithTimer(Timer t, long delay) {
        this.innerTimer = t;
        this.reschedule(delay);
    }

    private void reschedule(long delay) {
        // A fresh TimerTask is needed each time, because a TimerTask that has been scheduled
        // cannot be scheduled again.
        executionTask = new LocalTask();
        long off = 0;
        Random rand = new Random(System.currentTimeMillis());
        if (delay > 10) {
            // The remainder keeps the sign of nextLong, so off lies within +/- 10 %: for delay
            // 2000, off is in -199..199. Delays of 10 or less get no jitter, which also avoids a
            // modulo by zero.
            off = rand.nextLong()%(long)(delay * 0.1); // jittering of 10 % of delay
        }        
        innerTimer.schedule(executionTask, delay + off);
    }
    
    
    private void _doRun() {
        run();
    }
    
    public synchronized void run() {
        // A run the timer had already taken when cancel came does nothing.
        if (innerTask == null) {
            return;
        }
        // The next run is delayed by the period plus the execution time of the inner task.
        long now = System.currentTimeMillis();
        innerTask.run();
        long after = System.currentTimeMillis();
        if (reschedule) {
            // Running the inner task for 50 ms with a period of 2000 gives a next delay of 2050
            // before jitter.
            reschedule(period + (after-now));
        }
    }

    /**
     * Holds the lock run holds, so a run in progress ends first and a later one finds the inner
     * task gone.
     */
    private synchronized void doCancel () {
        reschedule = false;
        innerTimer = null;
        innerTask = null;
        if (executionTask != null) {
            executionTask.cancel();
        }
    }
    
    public boolean cancel() {
        boolean s = super.cancel();
        // This task itself is never scheduled, so stop the rescheduling regardless of s.
        this.doCancel();
        return s;
    }    
    
    public static void main (String[] args) {
        TimerTask t = new TestTask();
        Timer timer = new Timer(false);
        System.out.println("START : " + new Date() + " -- " + (System.currentTimeMillis() % 1000));
        // The timer is not a daemon, so the JVM keeps running after main returns.
        JitterTask.scheduleJitterTask(timer, t, 1000, 2000);
    }
    
    private static class TestTask extends TimerTask {
        public void run() {
            System.out.println("Date : " + new Date() + " -- " + (System.currentTimeMillis() % 1000));
        }
    }
    
    private class LocalTask extends TimerTask {
        public void run() {
            _doRun();
        }
    }


    
}
