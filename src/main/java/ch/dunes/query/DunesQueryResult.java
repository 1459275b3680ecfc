/*
 * Carries a batch of query results with the total number of matches, so callers can tell whether
 * more exist than were returned. The element list is created once; constructors and setElements
 * copy entries into it, and addElement and removeElement change it under a lock on that list.
 */
package ch.dunes.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class DunesQueryResult implements Serializable {

	private static final long serialVersionUID = 2L;

	private long totalCount;

	private int maxResultCount = -1;
	private final List elements;
	private Object lastObject;

	public DunesQueryResult() {
		this.elements = new ArrayList();
	}

	public DunesQueryResult(final List anEntityList) {
		// Uses the list size as the total, so a result built this way is not partial.
		this(anEntityList, anEntityList.size());
	}

	public DunesQueryResult(final List anEntityList, final long aTotalCount) {
		this.elements = new ArrayList();
		this.setElements(anEntityList);
		this.setTotalCount(aTotalCount);
	}

	public void addElement(final Serializable anElement) {
		synchronized (this.elements) {
			this.elements.add(anElement);
		}
	}

	public void removeElement(final Serializable anElement) {
		synchronized (this.elements) {
			this.elements.remove(anElement);
		}
	}

	public long getTotalCount() {
		return this.totalCount;
	}

	public void setTotalCount(final long totalCount) {
		this.totalCount = totalCount;
	}

	public void setMaxResultCount(final int max) {
		this.maxResultCount = max;
	}

	public int getMaxResultCount() {
		return this.maxResultCount;
	}

	public List getElements() {
		return this.elements;
	}

	/**
	 * @param elements
	 *            the elements to set
	 */
	public void setElements(final List elements) {
		synchronized (elements) {
			// Equal content leaves the list untouched, which also keeps it from being emptied when
			// a caller passes back the very list from getElements, since clear would wipe the
			// source before addAll.
			if (this.elements.equals(elements))
				return;
			this.elements.clear();
			this.elements.addAll(elements);
		}
	}

	/**
	 * * An expression which has the value true if this result is partial.
	 * 
	 * @return Whether the result is partial.
	 */
	public boolean isPartialResult() {
		// -1 marks an unknown total and counts as partial; otherwise, for example, a total of 50
		// with 20 elements held gives true, and 20 with 20 gives false.
		if (this.totalCount == -1)
			return true;
		return this.totalCount > this.elements.size();
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("<DunesQueryResult ");
		sb.append("results='");
		for (final Object e : this.elements) {
			sb.append(e.toString() + ", ");
		}
		sb.append("' >");
		return sb.toString();
	}

	public Object getLastObject() {
		return this.lastObject;
	}

	public void setLastObject(final Object lastObject) {
		this.lastObject = lastObject;
	}
}
