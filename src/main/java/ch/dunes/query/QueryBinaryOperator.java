/*
 * Base for query operators that join two sub-elements, with each subclass naming its operator
 * through getOperator. toString renders the pair in parentheses, and equality treats the two
 * operands as unordered.
 */
package ch.dunes.query;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An abstract base class for Query operators that require two operands.
 */
public abstract class QueryBinaryOperator extends QueryOperator {

    private static final long serialVersionUID = 1L;

	private QueryElement leftElement;

    private QueryElement rightElement;

    public  QueryBinaryOperator(QueryElement aLeftElt, 
                                   QueryElement aRightElt) {
        super();
        leftElement = aLeftElt;
        rightElement = aRightElt;
    }

    public QueryElement getLeftQueryElement() {
        return leftElement;
    }

    public void setLeftQueryElement(QueryElement aQueryElement) {
        leftElement = aQueryElement;
    }

    public QueryElement getRightQueryElement() {
        return rightElement;
    }

    public void setRightQueryElement(QueryElement aQueryElement) {
        rightElement = aQueryElement;
    }

    public String toString() {
        // Nested operators each add their own parentheses, so the text shows grouping without
        // relying on operator precedence.
        return "(" + leftElement.toString() + " " + getOperator() + " "
                + rightElement.toString() + ")";
    }

    
    public boolean equals(Object obj) {
        final QueryBinaryOperator rhs;
        // Requires the exact same class, so two different operator subclasses with the same
        // operands are never equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        } else {
        	rhs = (QueryBinaryOperator)obj;
        }
        // First compares left with left and right with right; only when that fails does it try the
        // swapped pairing, so an operator on (a, b) equals the same operator on (b, a).
        return (!new EqualsBuilder().append(leftElement, rhs.leftElement)
            .append(rightElement, rhs.rightElement).isEquals()) ?
            (new EqualsBuilder().append(rightElement, rhs.leftElement)
            .append(leftElement, rhs.rightElement).isEquals()) : true;
    }
    
    	/**
    	 * The hash does not depend on operand order, so two operators equal by the swapped
    	 * comparison in equals hash alike.
    	 */
    	@Override
	public int hashCode() {        
        return new HashCodeBuilder().append(this.leftElement).toHashCode()
	      + new HashCodeBuilder().append(this.rightElement).toHashCode();
    }
	
}
