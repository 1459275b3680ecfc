package ch.dunes.query;

import java.io.Serializable;

/**
 * The DunesQuery class is the top-level query element for Query Objects.
 * A DunesQuery include the QueryElement and a maximal count of returned results
 * 
 */
public class DunesQuery  implements Serializable {
 
    private static final long serialVersionUID = 2L;
	
    private QueryElement query;
    /**
     * A value of -1 means no result limit; the constructors without a count pass -1 explicitly.
     */
    private int queryMaxCount = -1;

    /**
     * Starts at zero; no constructor sets it, so callers set the page separately.
     */
    private int page = 0;
    private OrderBy orderBy;
    
    /**
     * Creates a Dunes query without a QueryElement and without a result limit.
     * 
     */
    public DunesQuery() {
        this(null, -1);
    }

    /**
	 * @return the page
	 */
	public int getPage() {
		return this.page;
	}

	/**
	 * @param page the page to set
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
     * Create a simple Dunes query that has a QueryElement expression.
     * 
     * @param aQueryElement is the expression that determines which
     *      Objects are returned.
     */
    public DunesQuery(QueryElement aQueryElement) {
        this(aQueryElement, -1);
    }
    
    /**
    * Create a simple Dunes Query object that has a QueryElement expression and
    * a maximal count of returned result
    * 
    * @param aQueryElement is the expression that determines which Objects are returned.
    * @param aQueryMaxCount is the maximum number of objects that the query should
    *      yield.
    */  
	public DunesQuery(QueryElement aQueryElement,
                                long aQueryMaxCount) {
      // The long is narrowed to int, so counts above Integer.MAX_VALUE wrap; for example 2^32 + 5
      // becomes 5.
      this(aQueryElement, (int) aQueryMaxCount);
    }

	public DunesQuery(QueryElement aQueryElement, int aQueryMaxCount) {
        this.setQueryElement(aQueryElement);
        this.setQueryMaxCount(aQueryMaxCount);
    }

	
    /**
     * @return the orderBy
     */
    public OrderBy getOrderBy() {
        return this.orderBy;
    }

    /**
     * @param orderBy the orderBy to set
     */
    public void setOrderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
    }

	public QueryElement getQueryElement() {
        return query;
    }

    public void setQueryElement(QueryElement aQueryElement) {
        query = aQueryElement;
    }

	public int getQueryMaxCount() {
		return queryMaxCount;
	}
	
	public void setQueryMaxCount(final int queryMaxCount) {
		this.queryMaxCount = queryMaxCount;
	}
 
	/**
	 * A null query element renders as an empty prefix, giving " LIMIT -1" for an unlimited query
	 * without an element.
	 */
	public String toString() {
        String ret = "";
        if (this.query != null)
            ret = this.query.toString();
        return ret + " LIMIT " + this.queryMaxCount;
    }
}
