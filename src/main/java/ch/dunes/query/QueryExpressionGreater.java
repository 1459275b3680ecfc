package ch.dunes.query;

/**
 * Greater-than Query element.
 * 
 */
public class QueryExpressionGreater extends QueryExpression {

	private static final long serialVersionUID = 2L;

	/**
	 * Constructor for constructing a simple greater-than expression.
	 * 
	 * @param aName
	 *            is the name of the attribute on which to perform the operation.
	 * 
	 * @param aValue
	 *            is the value to be used in the comparison operation.
	 */
	public QueryExpressionGreater(final String aName, final Object aValue) {
		super(aName, aValue);
	}

	@Override
	public String getOperand() {
		// Only the operator symbol differs from the other comparison expressions; name and value
		// go to the superclass.
		return ">";
	}

}
