package ch.dunes.query;

/**
 * Smaller-than query expression.
 * 
 * 
 */
public class QueryExpressionSmaller extends QueryExpression {

	private static final long serialVersionUID = 2L;

	/**
	 * Constructor for constructing a simple smaller-than expression.
	 * 
	 * @param aName
	 *            is the name of the attribute on which to perform the operation.
	 * 
	 * @param aValue
	 *            right hand side of the expression.
	 */
	public QueryExpressionSmaller(final String aName, final Object aValue) {
		super(aName, aValue);
	}

	@Override
	public String getOperand() {
		// Strict bound; the inclusive form is QueryExpressionSmallerEqual with "<=".
		return "<";
	}
}
