package ch.dunes.query;

/**
 * QueryUnaryOperator
 * 
 * A unary operator is an operator having only one operand
 * 
 */
public abstract class QueryUnaryOperator extends QueryOperator {
    /* ExpressionElement's operand */
    private QueryElement element;

    /**
     * Creates an QueryUnaryOperator instance.
     * 
     * @param aElement
     *            The expression.
     */
    public QueryUnaryOperator(QueryElement aElement) {
        element = aElement;
    }

    /**
     * retuns the expression usually a query expression.
     * 
     * @return The expression
     */
    public QueryElement getQueryElement() {
        return element;
    }

    /**
     * set the expression usually a query expression.
     * 
     * @param aQueryElement
     *            The expression
     */
    public void setQueryElement(QueryElement aQueryElement) {
        element = aQueryElement;
    }

    @Override
    public String toString() {
        // The operand must be non-null or toString throws.
        return "(" + getOperator() + " " + element.toString() + ")";
    }
}
