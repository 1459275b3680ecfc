package ch.dunes.stats;

/**
 * Status of the collector. 
 *
 */
public enum CallCollectorState {
	/**
	 * Nothing is hapenning
	 */
	idle,
	/**
	 * A collection is occurring
	 */
	collecting,
	/**
	 * A dump is occurring
	 */
	dumping;
}
