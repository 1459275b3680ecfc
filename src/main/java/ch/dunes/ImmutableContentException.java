/*
 * Unchecked exception type with no members beyond a fixed serialization version.
 */
package ch.dunes;

public class ImmutableContentException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	


}
