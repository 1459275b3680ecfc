package ch.dunes.query;

/**
 * QueryOperator
 * 
 * Abstract definition for an operator (a Dunes expression).
 * 
 */
public abstract class QueryOperator extends QueryElement {
    /* Operator symbol of the expression */
    public abstract String getOperator();
}
