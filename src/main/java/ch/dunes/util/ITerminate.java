/*
 * Declares one terminate call that may throw any checked exception to its caller.
 */
package ch.dunes.util;

public interface ITerminate {
  void terminate() throws Exception;
}
