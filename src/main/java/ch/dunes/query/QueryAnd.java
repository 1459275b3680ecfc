package ch.dunes.query;

/**
 * QueryAnd class represents AND operation between expressions.
 * 
 * 
 */
public class QueryAnd extends QueryBinaryOperator {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an QueryAnd instance.
     * 
     * @param aLeftElt
     *            The left expression.
     * @param aRightElt
     *            The right expression.
     */
    public QueryAnd(QueryElement aLeftElt, QueryElement aRightElt) {
        super(aLeftElt, aRightElt);
    }

    @Override
    public String getOperator() {
        return "AND";
    }
}
