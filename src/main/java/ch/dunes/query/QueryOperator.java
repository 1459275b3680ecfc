package ch.dunes.query;

/**
 * An abstract base class for Query operators.
 */
public abstract class QueryOperator extends QueryElement {

	private static final long serialVersionUID = 1L;

        /**
         * Returns the symbol that toString places between the two operands of a binary operator.
         */
        public abstract String getOperator();	
}
