package ch.dunes.query;

/**
 * Greater-than-or-equal QueryExpression.
 * 
 * 
 */
public class QueryExpressionGreaterEqual extends QueryExpression {

	private static final long serialVersionUID = 2L;

	/**
	 * Constructor for constructing a simple greater-than-or-equal expression.
	 * 
	 * @param aName
	 *            is the name of the attribute on which to perform the operation.
	 * @param aValue
	 *            is the value to be used in the comparison operation.
	 */
	public QueryExpressionGreaterEqual(final String aName, final Object aValue) {
		super(aName, aValue);
	}

	@Override
	public String getOperand() {
		// Inclusive bound; the strict form is QueryExpressionGreater with ">".
		return ">=";
	}
	
}
