/*
 * Leaf query element that holds a prebuilt expression string and returns it verbatim from
 * toString.
 */
package ch.dunes.query;

public class QueryTelkel extends QueryElement {
    private static final long serialVersionUID = 1L;

    private String expression;

    public QueryTelkel(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expression;
    }
}
