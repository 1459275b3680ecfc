package ch.dunes.query;

/**
 * QueryExpressionEqual class represents a comparaison between a field and a
 * value with "equal" operator.
 * 
 * 
 */
public class QueryExpressionEqual extends QueryExpression {
    private static final long serialVersionUID = 2L;

    /**
     * Creates an QueryExpressionEqual instance.
     * 
     * @param aName
     *            The name of the field.
     * @param aValue
     *            The value of the field.
     */
    public QueryExpressionEqual(String aName, Object aValue) {
        super(aName, aValue);
    }

    @Override
    public String getOperand() {
        return "=";
    }
}
