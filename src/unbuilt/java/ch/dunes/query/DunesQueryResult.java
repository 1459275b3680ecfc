package ch.dunes.query;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A {@link DunesQueryResult DunesQueryResult} object is the server's answer to
 * a DUNES query.
 * 
 * 
 */
public class DunesQueryResult implements Serializable {
    private static final long serialVersionUID = 2L;

    /** Total number of results of the query */
    private long totalCount;

    /**
     * The list is final and only its contents are replaced, so references from getElements stay
     * valid.
     */
    private final List elements = new Vector(0, 25);

    /**
     * Constructs an <code>DunesQueryResult</code> instance.
     */
    public DunesQueryResult() {
    }

    /**
     * Constructs an <code>DunesQueryResult</code> instance.
     * 
     * @param selectedElements
     *            All elements of the query result
     * @param count
     *            Number of all the elements querried
     */
    public DunesQueryResult(List selectedElements, long count) {
        setElements(selectedElements);
        setTotalCount(count);
    }

    /**
     * Add an element to the results list.
     * 
     * @param element The element to add
     */
    public void addElement(Serializable element) {
        synchronized (elements) {
            elements.add(element);
        }
    }

    /**
     * Remove an element from the results list.
     * 
     * @param element The element to remove
     */
    public void removeElement(Serializable element) {
        synchronized (elements) {
            elements.remove(element);
        }
    }

    /**
     * Return the number of the result of the query.
     * 
     * @return DUNES: Number of elements
     */
    public long getTotalCount() {
        return totalCount;
    }

    /**
     * Set the number of all result of the query.
     * 
     * @param count Number of all the elements querried
     */
    public void setTotalCount(long count) {
        totalCount = count;
    }

    /**
     * Return all elements of the result.
     * 
     * @return All the elements
     */
    public List getElements() {
        // This returns the live list rather than a copy. Callers that iterate it should
        // synchronize on it the way the mutators do.
        return elements;
    }

    /**
     * Set all elements of the result.
     * 
     * @param selectedElements The element list
     */
    public void setElements(List selectedElements) {
        synchronized (elements) {
            // Setting a list equal to the current one is skipped, which also covers passing
            // getElements() back in. Clearing first would otherwise empty it before addAll.
            if (elements.equals(selectedElements)) {
                return;
            }
            elements.clear();
            // A null list just leaves the result empty.
            if (selectedElements != null) {
                elements.addAll(selectedElements);
            }
        }
    }

    /**
     * return if result is not complete.
     * 
     * @return True if query only return partial results
     */
    public boolean isPartialResult() {
        // A total count of -1 means the total is unknown, so the result is treated as partial.
        if (totalCount == -1) {
            return true;
        }
        int listSize = 0;
        listSize = elements.size();
        // Example: totalCount 100 with 25 elements held is partial. totalCount 0 with any elements
        // is not.
        if (totalCount > listSize) {
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("<DunesQueryResult ");
        sb.append("results='");

        final Iterator i = elements.iterator();
        while (i.hasNext()) {
            Object e = i.next();
            // A null element would throw here.
            sb.append(e.toString() + ", ");
        }
        sb.append("' >");
        return sb.toString();
    }
}
