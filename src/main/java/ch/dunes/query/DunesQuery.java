package ch.dunes.query;

import java.io.Serializable;

/**
 * A {@link DunesQuery DunesQuery} object is a query structure issued to the
 * server by a client application.
 * 
 */
public class DunesQuery implements Serializable {
    private static final long serialVersionUID = 2L;

    /** 1st level query expression tree (optional) */
    private QueryElement query;

    /** maximum number of elements querried, -1 = all elements */
    private long queryMaxCount = -1;

    /**
     * Constructs an <code>DunesQuery</code> instance.
     */
    public DunesQuery() {
        // -1 for the max count means no limit, matching the field's default.
        this(null, -1);
    }

    /**
     * Constructs an <code>DunesQuery</code> instance.
     * 
     * @param aQuery
     *            The query expression
     * 
     */
    public DunesQuery(QueryElement aQuery) {
        this(aQuery, -1);
    }

    /**
     * Constructs an <code>DunesQuery</code> instance.
     * 
     * @param aQuery
     *            The query expression
     * @param aMaxCount
     *            The limit number
     * 
     */
    public DunesQuery(QueryElement aQuery, long aMaxCount) {
        setQueryElement(aQuery);
        setQueryMaxCount(aMaxCount);
    }

    /**
     * Return a query element.
     * 
     * @return The <code>QueryElement</code> [ DUNES ]
     */
    public QueryElement getQueryElement() {
        return query;
    }

    /**
     * Set a Query element.
     * 
     * @param aQuery
     *            The query expression
     */
    public void setQueryElement(QueryElement aQuery) {
        query = aQuery;
    }

    /**
     * return the maximum number of element if -1 all elements
     * 
     * @return The number [ <code>long</code> ] query
     */
    public long getQueryMaxCount() {
        return queryMaxCount;
    }

    /**
     * Set the maximum number of element if -1 all elements.
     * 
     * @param elementMax
     *            The number
     */
    public void setQueryMaxCount(long elementMax) {
        queryMaxCount = elementMax;
    }

    @Override
    public String toString() {
        String ret = "";
        if (null != query) {
            ret = query.toString();
        }
        // The LIMIT is always appended, even when there is no query and the output starts with "
        // LIMIT".
        return ret + " LIMIT " + queryMaxCount;
    }

    public static void main(String args[]) {
    }
}
