package ch.dunes.query;

import java.io.Serializable;

/**
 * QueryElement class represents an element of a query.
 * 
 * 
 */
public abstract class QueryElement implements Serializable {
    @Override
    public abstract String toString();
}
