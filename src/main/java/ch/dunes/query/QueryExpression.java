/*
 * Holds a field name and a value for one comparison whose operator each subclass supplies through
 * getOperand. Equality needs the exact same runtime class, so two different subclasses with equal
 * name and value are never equal. hashCode mixes in the class to stay consistent with that.
 */
package ch.dunes.query;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * QueryExpression class represents a comparaison between a field and a value;
 * subclasses give the operator.
 * 
 * 
 */
public abstract class QueryExpression extends QueryElement {
    private static final long serialVersionUID = 2L;

    /* The name of the field */
    private String name;

    /* The value of the field */
    private Object value;

    /**
     * Creates an QueryExpression instance.
     * 
     * @param aName
     *            The name of the field.
     * @param aValue
     *            The value of the field.
     */
    public QueryExpression(String aName, Object aValue) {
        name = aName;
        value = aValue;
    }

    /**
     * returns the comparison operator, for instance "=".
     */
    public abstract String getOperand();

    @Override
    public String toString() {
        // For name "age", operand ">" and value 30 this gives "age > 30"; a null value prints as
        // "null".
        return name + " " + getOperand() + " " + value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final QueryExpression rhs = (QueryExpression) obj;
        return new EqualsBuilder().append(name, rhs.name).append(value, rhs.value).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getClass()).append(name).append(value).toHashCode();
    }
}
