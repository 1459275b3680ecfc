package ch.dunes.query;

/**
 * QueryOr class represents OR operation between expressions.
 * 
 * 
 */
public class QueryOr extends QueryBinaryOperator {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an QueryOr instance.
     * 
     * @param aLeftElt
     *            The left expression.
     * @param aRightElt
     *            The right expression.
     */
    public QueryOr(QueryElement aLeftElt, QueryElement aRightElt) {
        super(aLeftElt, aRightElt);
    }

    @Override
    public String getOperator() {
        return "OR";
    }
}
