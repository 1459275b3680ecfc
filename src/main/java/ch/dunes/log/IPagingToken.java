/*
 * Serializable token giving pointers to the next and previous log pages.
 */
package ch.dunes.log;

import java.io.Serializable;

public interface IPagingToken extends Serializable
{
    LogPagePointer getNextPagePointer();
    LogPagePointer getPreviousPagePointer();
}
