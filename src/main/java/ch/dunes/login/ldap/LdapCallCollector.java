/*
 * Times LDAP calls with one CallTracer. beginCollection clears the tracer and starts collecting,
 * and endCollection stops. In between, markBegin hands out real watchers whose timings the tracer
 * keeps for dumping or listing.
 */
package ch.dunes.login.ldap;

import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.CallCollectorState;
import ch.dunes.stats.CallTracer;
import ch.dunes.stats.ICallCollector;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Call collector of the LDAP operations. Calls are only timed while a collection is running,
 * otherwise markBegin hands out the tracer's dummy watcher.
 */
public class LdapCallCollector implements ICallCollector
{
    private static final String COLLECTOR_NAME = "ldap";

    private final CallTracer tracer = new CallTracer(COLLECTOR_NAME);
    /**
     * Starts idle, so nothing is timed until beginCollection is called.
     */
    private CallCollectorState state = CallCollectorState.idle;

    /** Starts timing a call; the caller ends it with end() on the returned watcher. */
    public CallTracer.CallWatcher markBegin(String methodName)
    {
        if (state != CallCollectorState.collecting)
            return CallTracer.NullWatcher;
        return tracer.begin(methodName);
    }

    public String getCollectorName()
    {
        return COLLECTOR_NAME;
    }

    public void dumpToLogger(Logger log4jLogger)
    {
        tracer.dumpStatistics(getCollectorName(), log4jLogger);
    }

    public Collection<CallCollectorItem> getCollectedItems()
    {
        // Timings stay available after endCollection until the next beginCollection clears them.
        return tracer.getCollectedItems(getCollectorName());
    }

    /** A new collection starts from empty statistics. */
    public void beginCollection()
    {
        tracer.clear();
        state = CallCollectorState.collecting;
    }

    public void endCollection()
    {
        // Stops timing new calls but keeps what was already collected.
        state = CallCollectorState.idle;
    }
}
