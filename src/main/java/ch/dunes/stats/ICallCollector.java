package ch.dunes.stats;

import java.util.Collection;

import org.apache.log4j.Logger;

public interface ICallCollector {

	/**
	 * A identifier of the collector. Name should be unique where
	 * it is used. 
	 * @return the name of the collector
	 */
	public String getCollectorName();
	
	/**
	 * Dump the content of the collector to
	 * a logger. Statistical information collected should be reported there.
	 * <br>
	 * <p>It should be possible to dump information during the collection.</p> 
	 * 
	 * 
	 * @param log4jLogger logger
	 * 
	 */
	public void dumpToLogger(Logger log4jLogger);
	
	/**
	 * <p>Return collected values as a collection of {@link CallCollectorItem}. 
	 * Dump methods can output information in different formats, CSV, XML, or
	 * directly to a Logger. But if you want to treat yourself the result
	 * as a String or as binary, or you simply want to avoid Logger's default
	 * dump format, you can get directly the statistical information
	 * with this method.</p>
	 * 
	 * @return the list of statistical information collected.
	 *  
	 */
	public Collection<CallCollectorItem> getCollectedItems();
	
	/**
	 * Start the collection process.
	 */
	public void beginCollection();
	
	
	/**
	 * Signal the end of a collection.
	 */
	public void endCollection();
	
}
