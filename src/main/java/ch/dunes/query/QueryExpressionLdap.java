/*
 * Query element that carries either a raw LDAP query string, set by the one-argument constructor,
 * or a search text with a bit mask of object types and an optional domain. toString yields only
 * the raw query, so it is null for the text-and-mask form.
 */
package ch.dunes.query;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * LDAP query element, holding either a raw LDAP query or a search text
 * together with a mask of the object types to look for.
 * 
 */
public class QueryExpressionLdap extends QueryElement {
	private static final long serialVersionUID = 2L;

	public static final int NONE = 0;
	public static final int GROUP = 1 << 0;
	public static final int USER = 1 << 1;
	public static final int OU = 1 << 2;
	/**
	 * Sets bits 0 and 2, the same value as GROUP | OU.
	 */
	public static final int USERWITHOUTCOMPUTER = 1 << 0 | 1 << 2;
	public static final int DOMAIN = 1 << 3;

	public static final int USER_AND_GROUP = GROUP | USER;
	public static final int DOMAIN_AND_OU = DOMAIN | OU;
	/**
	 * Combined masks are bitwise ORs of the single flags; CONTAINER sets DOMAIN, OU and GROUP.
	 */
	public static final int CONTAINER = DOMAIN_AND_OU | GROUP;

	private String ldapQuery;
	private String inputText = "";
	private int mask;
	private String domain;

	public QueryExpressionLdap(final String q) {
		this.ldapQuery = q;
	}

	public QueryExpressionLdap(final int type, final String input, final String domain) {
		this(type, input);
		this.domain = domain;
	}

	public QueryExpressionLdap(final int type, final String input) {
		this.mask = type;
		this.inputText = input;
	}

	public int getMask() {
		return this.mask;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getInputText() {
		return this.inputText;
	}

	@Override
	public String toString() {
		return this.ldapQuery;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final QueryExpressionLdap rhs = (QueryExpressionLdap) obj;
		// Equality and hashCode both use ldapQuery, inputText and mask but not domain, so the two
		// stay consistent with each other.
		return new EqualsBuilder()
		.append(this.ldapQuery, rhs.ldapQuery)
		.append(this.inputText, rhs.inputText)
		.append(this.mask, rhs.mask)
		.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
		.append(this.ldapQuery)
		.append(this.inputText)
		.append(this.mask)
		.toHashCode();
	}
}
