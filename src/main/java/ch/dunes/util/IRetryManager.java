package ch.dunes.util;

/**
 * Interface for classes that can help to manage bunch of retries, for example count number of retries and delays
 * between them in complicated executors.
 */
public interface IRetryManager {

    /**
     * Indicate if retries should be stopped because of external condition. If so operation that is being retried must
     * be stopped instead of retrying.
     *
     * @return true if retrying is not needed anymore and operation being retried should be stopped.
     */
    boolean shouldInterrupt();

    /**
     * Defines when the given retry condition should be retried.
     */
    @FunctionalInterface
    public interface RetryCondition {
        /**
         * @return true if the given exception should be retried.
         */
        boolean shouldRetry(Exception e);
    }
}
