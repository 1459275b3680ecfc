/*
 * Runs a Callable repeatedly on the caller's thread until one call returns, sleeping a fixed delay
 * after every failure. There is no attempt limit. The loop ends only on success, when the sleep is
 * interrupted, or when something the Exception handler does not catch escapes.
 */
package ch.dunes.util;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingRetrier {

    private static Logger log = LoggerFactory.getLogger(BlockingRetrier.class.getName());
    
    /** Just to avoid constructing. */
    private BlockingRetrier() {
    }

    /**
     * Retry the operation in the current thread. The thread will block until the operation is retried.
     * @param retryTimeout
     * @param failedMsg - prepended to the exception message
     * @param callable - operation to be retried
     * @return the result of the first successful call
     */
    public static <T> T retryOperation(long retryTimeout, String failedMsg, Callable<T> callable) {

        // Zero-based attempt counter; the logs show i+1, so success on the third call logs "Retry
        // 3 succeeded", and a first-try success logs nothing.
        int i = 0;
        while (true) {
            try {
                T res = callable.call();
                if (i > 0) { 
                    String msg = String.format("Retry %d succeeded", i+1);
                    log.warn(msg);
                }
                return res;
            } catch (Exception e) {
                String msg =  String.format(" Retry %d failed because of: %s", i+1, e.getMessage());
                log.warn(failedMsg + msg, e);
                // retryTimeout is passed to Thread.sleep as milliseconds; an interrupt becomes a
                // RuntimeException instead of another attempt.
                boolean sleepOutcome = sleep(retryTimeout);
                if (sleepOutcome == false) {                
                    // stop retrying if sleep was interrupted
                    throw new RuntimeException(String.format("Retrying interrupted after attempt %d", i+1));
                }
            }
            i++;
        }
    }

    private static boolean sleep(long timoutMillis) {
        try {
            Thread.sleep(timoutMillis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
