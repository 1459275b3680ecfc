/*
 * Keeps one lazily built value and replaces it on expiry through newValue(oldValue), so a subclass
 * can release or reuse the old instance while it builds the next one.
 */
package ch.dunes.util;

/**
 * Similar to TemporalVariable to provide means if storing expensive either: 
 * - singleton
 * - caching 
 * - limited pool objects
 * but also allow calling an external method to clean up / return them before renewing the resource.
 */
public abstract class CleanableTemporalVariable<T> extends TemporalVariable<T> {

    public CleanableTemporalVariable(long timeout) {
        super(timeout);
    }
    
    @Override
    public synchronized T get() {
        // get is synchronized, so only one thread renews at a time; a null result keeps the old
        // value but still resets lastNewValueReturnedAt.
        if (isEmpty() || isExpired()) {
            // this code ensures that the instance will remain as before, unless a new instance 
            // can be provided 
            T newResult = newValue(t);
            if (newResult != null) {
                t = newResult;
            }
            lastNewValueReturnedAt = System.currentTimeMillis();
        }
        return t;
    }

    @Override
    /** Disable the parent */
    public T newValue() {
        // Throws on every call, so any path that reaches the no-argument factory fails, and all
        // renewals must go through newValue(oldValue).
        throw new RuntimeException("This method does not allows cleanup of the resource and should be avoided!");
    }
    
    protected abstract T newValue(T oldValue); 
}
