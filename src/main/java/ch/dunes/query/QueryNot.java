package ch.dunes.query;

/**
 * QueryNot class represents NOT operation on expressions.
 * 
 * 
 */
public class QueryNot extends QueryUnaryOperator {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an QueryNot instance.
     * 
     * @param aElement
     *            The expression.
     */
    public QueryNot(QueryElement aElement) {
        super(aElement);
    }

    @Override
    public String getOperator() {
        return "NOT";
    }
}
