package ch.dunes.util;

/**
 * To get an id for an object
 * 
 */
public interface IDHolder {
  /**
   * Get a unique id (even after serialization)
   */
  public String getId();
}
