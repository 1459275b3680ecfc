package ch.dunes.log;

import java.io.Serializable;

/**
 * Basic interface for log page pointer.
 *
 */
public interface LogPagePointer extends Serializable
{

}
