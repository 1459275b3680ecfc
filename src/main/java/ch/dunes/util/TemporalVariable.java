/*
 * Caches the value from the subclass's newValue and refreshes it in get once timeout milliseconds
 * have passed; a negative timeout never expires.
 */
package ch.dunes.util;

public abstract class TemporalVariable<T> {

	protected long lastNewValueReturnedAt;
	protected long timeout;
	protected T t;

	public TemporalVariable(final long timeout) {
		this.timeout = timeout;
	}

	public boolean isEmpty() {
		return t == null;
	}

	public abstract T newValue();

	public synchronized T get() {
		if (isEmpty() || this.isExpired()) {
			final T value = newValue();
			// A null result keeps any earlier value, but the timestamp still resets, so a stale
			// value waits a full timeout again.
			if (value != null) {
				t = value;
			}
			lastNewValueReturnedAt = System.currentTimeMillis();
		}
		return t;
	}

	protected boolean isExpired() {
		if (timeout < 0) {
			return false;
		}
		return System.currentTimeMillis() > lastNewValueReturnedAt + timeout;
	}

}
