package ch.dunes.stats;

import java.util.Collection;
import java.util.Date;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * 
 * Global call collector, which manage other call collector of this kind.
 * By this, you can dump a group of CallCollector to a logger.
 *
 */
public class CallCollectorCenter implements ICallCollector{
	
	//this is not a singleton, but just in case, here it is implemented
	private final WeakHashMap<ICallCollector,Object> registeredCollector = new WeakHashMap<ICallCollector,Object>();
	/**
	 * Shared instance built eagerly at class load; the public constructor still allows other
	 * centers to be created.
	 */
	private final static CallCollectorCenter _shared = new CallCollectorCenter("global");
	private long beginOfCollection;
	private long endOfCollection;
	private CallCollectorState state=CallCollectorState.idle;
	private String name;
	
	public CallCollectorCenter(String name){
		this.name=name;
	}
	
	/**
	 * An instance of the singleton
	 * @return the shared center named "global"
	 */
	public static CallCollectorCenter getSharedCenter(){
		return _shared;
	}
	
	
	
	/**
	 * Register a sub CallCollector
	 * @param collector the collector to register
	 */
	public void registerCallCollector(ICallCollector collector){
		Logger.getLogger(this.getClass()).debug("Registering call collector : " + collector.getCollectorName());
		// The map is weak, so a collector nobody else references drops out of every later dump,
		// begin and end without being unregistered.
		synchronized (registeredCollector) {
			registeredCollector.put(collector, "ok");
		}
	}
	
	
	/**
	 * UnRegister a sub collector which was registered.
	 * The collection of the given collector is ended first, even if it
	 * was not registered.
	 * @param collector the collector to unregister
	 */
	public void unregisterCallCollector(ICallCollector collector){
		// Collection is ended before removal, so the collector is stopped even if it was never
		// registered here.
		collector.endCollection();
		synchronized (registeredCollector) {
			this.registeredCollector.remove(collector);
		}
		Logger.getLogger(this.getClass()).debug("Unregistering call collector : " + collector.getCollectorName());
	}
	
	public void dumpToLogger(Logger log4jLogger){
		// Locks on the map so registration of new collectors is not interleaved with iteration by
		// other locked methods; register and unregister take this lock too.
		synchronized (registeredCollector) {
			//first dump the state of this collector
			CallCollectorState oldState = state;
			// State reads dumping only while the lock is held; the previous state is restored
			// afterwards.
			state = CallCollectorState.dumping;
			if (oldState == CallCollectorState.collecting){
				long end = System.currentTimeMillis();
				log4jLogger.info(this.getCollectorName()+": Dumping call ( in colection, should be stop first ) from '" + new Date(beginOfCollection) + "' to '" + new Date(end) + "' , duration : " + (end - beginOfCollection) + " ms");
			}else{
				// beginOfCollection is zero until beginCollection runs, which is how a
				// never-started center is detected.
				if (beginOfCollection <=0 ){
					//collection wasn't started
					log4jLogger.info(this.getCollectorName()+": Dumping call (beginCollection never called)");
				}else{
					//collection was started and stopped
					log4jLogger.info(this.getCollectorName()+": Dumping call from '" + new Date(beginOfCollection) + "' to '" + new Date(endOfCollection) + "' , duration : " + (endOfCollection - beginOfCollection) + " ms");
				}
			}
			
			//dump the collector attached to this center
			for (ICallCollector collector : registeredCollector.keySet()) {
				try {
					collector.dumpToLogger(log4jLogger);
				} catch (Exception e) {
					// One failing collector is logged and skipped so the rest are still dumped.
					log4jLogger.error("Collector '" + this.getCollectorName()+"' , dump error : " + e.getMessage());
				}
			}
			// Restored even if the loop ran, so a dump never changes whether a collection is in
			// progress.
			state = oldState;			
		}
	}

	public Collection<CallCollectorItem> getCollectedItems() {
		Vector<CallCollectorItem> result = new Vector<CallCollectorItem>();

		synchronized (registeredCollector) {
			CallCollectorState oldState = state;
			state = CallCollectorState.dumping;
			
			for (ICallCollector collector : registeredCollector.keySet()) {
				try {
					Collection<CallCollectorItem> toAdd = collector.getCollectedItems();
					// Null results are tolerated; a collector that throws is silently skipped.
					if (toAdd != null) result.addAll(toAdd);
				} catch (Exception e) {
					continue;
				} 
			}
			state = oldState;			
		}
		return result;
	}	

	
	public void beginCollection() {
		Logger.getLogger(this.getClass()).info("beginCollection()");
		synchronized (registeredCollector) {
			state = CallCollectorState.collecting;
			beginOfCollection = System.currentTimeMillis();
			// Minus one marks that the current collection has no end yet.
			endOfCollection = -1;
			for (ICallCollector collector : registeredCollector.keySet()) {
				collector.beginCollection();
			}			
		}
	}

	public void endCollection() {
		Logger.getLogger(this.getClass()).info("endCollection()");		
		synchronized (registeredCollector) {
			for (ICallCollector collector : registeredCollector.keySet()) {
				collector.endCollection();
			}
			// End time is taken after all sub collectors are stopped, so it covers their shutdown.
			endOfCollection = System.currentTimeMillis();
			state = CallCollectorState.idle;
		}
	}

	public String getCollectorName() {
		return this.name;
	}

	public CallCollectorState getState(){
		return state;
	}
	
	public Vector<String> getRegisteredCollector() {
		Vector<String> result = new Vector<String>();
		synchronized (registeredCollector) {
			for (ICallCollector collector : registeredCollector.keySet()) {
				result.add(collector.getCollectorName());
			}
		}
		return result;
	}

}
