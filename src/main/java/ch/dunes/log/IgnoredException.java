package ch.dunes.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to ignore exception.
 *
 */
public class IgnoredException
{

	private static String IGNORE_MSG = "Ignored exception.";
	
	private static Logger log = LoggerFactory.getLogger("IGNORED_EXCEPTION");
	
	/**
	 * Writes a warning log describing that an exception thrown is ignored.
	 * @param e Exception thrown.
	 */
	public static void ignore(Throwable e)
	{
		// Logs at warn level under the fixed logger name "IGNORED_EXCEPTION" with the stack trace.
		log.warn(IGNORE_MSG, e);
	}
	
	/**
	 * Writes a warning log describing that an exception was ignored without stack trace print.
	 * @param e Exception thrown.
	 */
	public static void ignoreNoStackTrace(Throwable e)
	{
		// Only the message is kept, which may be null, so "null" is printed.
		log.warn(IGNORE_MSG + "  " + e.getMessage());
	}
	
	/**
	 * Writes a warning log with the given message describing that an exception was ignored.
	 * @param message message to log.
	 * @param e Exception thrown.
	 */
	public static void ignore(String message, Throwable e)
	{
		log.warn(message, e);
	}
	
	private IgnoredException()
	{
		//Prevents instantiation
	}
	
}
