package ch.dunes.query;

/**
 * The MatchAllQuery element to match all objects.
 * 
 * 
 */
public class MatchAllQuery extends QueryElement {

	private static final long serialVersionUID = 1L;

	public MatchAllQuery() {
	}

	/**
	 * Renders as empty text, so a DunesQuery wrapping it prints only the LIMIT part.
	 */
	public String toString() {
		return "";
	}

	@Override
	public int hashCode() {
		return 0;
	}

}
