/*
 * Holds the sort clauses given to the constructor in argument order; getClauses returns a
 * read-only view, so callers cannot change the clauses through it.
 */
package ch.dunes.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderBy implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<OrderByClause> clauses = new ArrayList<OrderByClause>();

	public OrderBy(final OrderByClause... clause) {
		for (final OrderByClause c : clause) {
			this.clauses.add(c);
		}
	}

	/**
	 * @return the size of clauses
	 */
	public int size() {
		return this.clauses.size();
	}

	

	/**
	 * @return the clauses
	 */
	public List<OrderByClause> getClauses() {
		return Collections.unmodifiableList(this.clauses);
	}	
	
}
