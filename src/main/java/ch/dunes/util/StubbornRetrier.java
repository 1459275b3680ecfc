package ch.dunes.util;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a way to "stupidly" retry calling a Callable until it
 * gives up. However; calling the Callable may still be interrupted if one
 * passes an IRetryManager to be checked before each new attempt.
 */
public final class StubbornRetrier {

	private static Logger log = LoggerFactory.getLogger(StubbornRetrier.class
			.getName());

	private StubbornRetrier() {
		/*
		 * Do nothing... It is solely the caller's responsibility and duty to
		 * make sure that the Callable actually DOES something.
		 */
	}

	/**
	 * Calls the provided Callable until it gives up (it may still be interrupted by the supplied IRetryManager).
	 * <p>
	 * Every exception thrown by the Callable is considered retryable.
	 * </p>
	 */
	public static <T> T retryAtAllCosts(final int times, final long retryTimeout, final IRetryManager retryManager, 
			final Callable<T> callable) {
		
		return retryAtAllCostsUnless(times, retryTimeout, retryManager, callable, e -> true);
	}
	
	/**
	 * Calls the provided Callable until it gives up (it may still be interrupted by the supplied IRetryManager)
	 * or the retry condition does not return true.
	 */
	public static <T> T retryAtAllCostsUnless(final int times, final long retryTimeout, final IRetryManager retryManager, 
			final Callable<T> callable, final IRetryManager.RetryCondition retryCondition) {
		// Holds the most recent failure so the final exception carries it as its cause.
		Throwable lastException = null;

		// When times is zero or negative the callable is never called and the final
		// RuntimeException is thrown with a null cause.
		for (int ii = 0; ii < times; ++ii) {
			try {

				// Check for interrupted state before each new attempt
				if (retryManager != null && retryManager.shouldInterrupt()) {
					log.info("Aborting retry attempts...");
					// Returning null here is indistinguishable from a callable that returned null,
					// so callers that allow null results cannot tell an abort from success.
					return null;
				}

				// Call the method providing the functionality
				T res = callable.call();

				// If we have gotten here, all has gone well. If there was
				// a problem previously, then issue a warning.
				if (ii > 0) {
					// There was a problem, so there may be value in warning.
					String msg = String.format("Retry %d/%d succeeded", ii + 1, times);
					log.warn(msg);
				}
				return res;
			} catch (final Exception ex) {
				lastException = ex;
				
				// A rejected exception ends the loop at once without sleeping, wrapped in a
				// RuntimeException.
				if(!retryCondition.shouldRetry(ex))
				{
					String msg = String.format("Retry skipped because of non-retryable error: %s", ex.getMessage());
					log.warn(msg);
					log.trace(msg, ex);

					throw new RuntimeException(msg, ex);
				}
				
				String msg = String.format("Retry %d/%d failed because of: %s", ii + 1, times, ex.getMessage());
				log.warn(msg);
				log.trace(msg, ex);

				// Sleep after each failed attempt
				if (!StubbornRetrier.sleep(retryTimeout)) {
					throw new RuntimeException(String.format(
							"Retrying interrupted after attempt %d/%d", ii + 1,
							times));
				}
			}
		}
		throw new RuntimeException("Cannot succeed after " + times + " retries.", lastException);
	}

	private static boolean sleep(final long timoutMillis) {
		try {
			Thread.sleep(timoutMillis);
		} catch (final InterruptedException e) {
			/*
			 * If we got here, we should stop the retry flow. But, first,
			 * re-instate the thread's interrupted state
			 */
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
