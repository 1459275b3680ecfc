package ch.dunes.query;

/**
 * QueryBinaryOperator
 * 
 * A binary operator is an operator having two operands
 * 
 */
public abstract class QueryBinaryOperator extends QueryOperator {
    /* ExpressionElement's left operand */
    private QueryElement leftElement;

    /* ExpressionElement's right operand */
    private QueryElement rightElement;

    /**
     * Creates an QueryBinaryOperator instance.
     * 
     * @param aLeftElt
     *            The left expression.
     * @param aRightElt
     *            The right expression.
     */
    public QueryBinaryOperator(QueryElement aLeftElt, QueryElement aRightElt) {
        leftElement = aLeftElt;
        rightElement = aRightElt;
    }

    /**
     * Get the left operand expression.
     * 
     * @return The left operand expression
     */
    public QueryElement getLeftQueryElement() {
        return leftElement;
    }

    /**
     * Set the left operand expression.
     * 
     * @param aQueryElement
     *            The left-hand operand
     */
    public void setLeftQueryElement(QueryElement aQueryElement) {
        leftElement = aQueryElement;
    }

    /**
     * Get the right operand expression.
     * 
     * @return The right operand expression
     */
    public QueryElement getRightQueryElement() {
        return rightElement;
    }

    /**
     * Set the right operand expression.
     * 
     * @param aQueryElement
     *            The right-hand operand
     */
    public void setRightQueryElement(QueryElement aQueryElement) {
        rightElement = aQueryElement;
    }

    @Override
    public String toString() {
        // Both operands must be non-null or toString throws. Each binary node is wrapped in
        // parentheses, so nesting keeps its grouping without precedence rules.
        return "(" + leftElement.toString() + " " + getOperator() + " " + rightElement.toString() + ")";
    }
}
