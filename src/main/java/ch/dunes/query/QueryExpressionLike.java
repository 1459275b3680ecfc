package ch.dunes.query;

/**
 * QueryExpressionLike class represents a comparaison between a field and a
 * value with "like" operator.
 * 
 * 
 */
public class QueryExpressionLike extends QueryExpression {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an QueryExpressionLike instance.
     * 
     * @param aName
     *            The name of the field.
     * @param aValue
     *            The value of the field.
     */
    public QueryExpressionLike(String aName, String aValue) {
        super(aName, aValue);
    }

    @Override
    public String getOperand() {
        return "LIKE";
    }
}
