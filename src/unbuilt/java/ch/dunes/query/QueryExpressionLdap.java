/*
 * Query leaf built in one of two ways: from a raw LDAP string, or from a search mask plus input
 * text. Only the raw form sets ldapQuery, which toString returns.
 */
package ch.dunes.query;

/**
 * QueryExpressionLdap
 * 
 * Holds either a raw LDAP query string, or a search mask with its input text.
 * 
 */
public class QueryExpressionLdap extends QueryElement {
    private static final long serialVersionUID = 2L;

    /**
     * GROUP, USER, OU and DOMAIN are single bits; USER_AND_GROUP is 1|2 and DOMAIN_AND_OU is 4|8.
     */
    public static final int NONE = 0;

    public static final int GROUP = 1;

    public static final int USER = 2;

    public static final int OU = 4;

    public static final int USERWITHOUTCOMPUTER = 5;

    public static final int DOMAIN = 8;

    public static final int USER_AND_GROUP = 3;

    public static final int DOMAIN_AND_OU = 12;

    public static final int CONTAINER = 13;
    
    private String ldapQuery;

    private String inputText = "";

    private int mask;

    /**
     * mask stays 0, which equals NONE, and inputText stays empty.
     */
    public QueryExpressionLdap(String q) {
        ldapQuery = q;
    }

    /**
     * ldapQuery stays null here, so toString returns null.
     */
    public QueryExpressionLdap(int type, String input) {
        mask = type;
        inputText = input;
    }

    public int getMask() {
        return mask;
    }

    public String getInputText() {
        return inputText;
    }

    @Override
    public String toString() {
        return ldapQuery;
    }
}
