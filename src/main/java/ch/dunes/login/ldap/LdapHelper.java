/*
 * Static helpers that turn LDAP URIs and search patterns into base namespaces and build DunesQuery
 * objects wrapping QueryExpressionLdap filters. The namespace methods strip the leading slash from
 * the URI path and substitute it into %base, %usearch and %gsearch patterns, with system
 * properties able to override the user and group search bases. The query builders add a trailing
 * wildcard, and the generic element query escapes filter characters before doing so.
 */
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryExpressionLdap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

public class LdapHelper
{

    public static class LdapElementInfo
    {
        public URI ldapUri;
        public String distinguishedName;
    }


    /**
     * Splits an element URI into a connection URI whose path holds only the OU and DC parts, and
     * the element's full DN.
     */
    public static LdapElementInfo getConnectionInformationForElementUri( final URI uri )
    {

        // Drops the leading slash, so the path "/CN=Admins,OU=Groups,DC=example,DC=com" yields the
        // DN without it.
        String fullName = uri.getPath().substring( 1 );        
        {
            // keep only the OU and DC parts of the DN for the connection URI
            final StringBuffer buffer = new StringBuffer();
            final StringTokenizer tokenizer = new StringTokenizer( fullName );
            while( tokenizer.hasMoreElements() )
            {
                // Tokens are read in type/value pairs; for the example DN the buffer becomes
                // "OU=Groups,DC=example,DC=com" because the CN pair is dropped.
                final String type = tokenizer.nextToken( "=," );
                final String value = tokenizer.nextToken( "=," );    
                if ( type.equalsIgnoreCase( "OU" ) == true || type.equalsIgnoreCase( "DC" ) == true  )
                {
                    if ( buffer.length() > 0 )
                    {
                        buffer.append(",");
                    }
                    buffer.append( type + "=" + value);
                }
            }
            
            

        // If building the URI fails, ldapUri is left null while distinguishedName is still set.
        URI newUri = null;
        try
        {
            newUri = new URI(
                uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/"+buffer.toString(), null, null );
        }
        catch( final URISyntaxException e )
        {
        }
        LdapElementInfo info = new LdapElementInfo();
        info.ldapUri = newUri;
        info.distinguishedName = fullName;
        return info;
        }

    }


   

    private static String getBaseNamespace ( final String ldapUri ) throws URISyntaxException
    {
        final URI uri = new URI(ldapUri);
        return uri.getPath().substring( 1 );
    }

    public static String getUsersSearchNamespace( final String ldapUri ) throws URISyntaxException
    {
        // Without the system property the pattern is just "%base", so the search base equals the
        // URI's base namespace.
        String basePattern = System.getProperty( "ch.dunes.ldap.user-search" );
        if ( basePattern == null )
            basePattern = "%base";

        return basePattern.replaceAll( "%base", getBaseNamespace(ldapUri) );
    }

    public static String getGroupsSearchNamespace( final String ldapUri ) throws URISyntaxException
    {
        String basePattern = System.getProperty( "ch.dunes.ldap.group-search" );
        if ( basePattern == null )
            basePattern = "%base";

        return basePattern.replaceAll( "%base", getBaseNamespace(ldapUri) );
    }


    public static String getFormattedNamesapce( final String ldapUri, final String basePattern ) throws URISyntaxException
    {
        String fullName = basePattern;
        fullName = fullName.replaceAll( "%base", getBaseNamespace(ldapUri) );
        // %base is replaced first, then %usearch and %gsearch, each expanded from its own pattern
        // with %base already filled in.
        fullName = fullName.replaceAll( "%usearch", getUsersSearchNamespace(ldapUri) );
        fullName = fullName.replaceAll( "%gsearch", getGroupsSearchNamespace(ldapUri) );
        return fullName;
    }


    public static DunesQuery createLdapGroupQuery( String queryString , long fetchLimit)
    {
        // A null or empty string becomes "*", matching all groups; otherwise a trailing wildcard
        // turns it into a prefix match, e.g. "adm" becomes "adm*".
        if ( queryString == null || queryString.length() == 0 )
        {
            queryString = "*";
        }
        else
        {
            queryString += "*";
        }

        return new DunesQuery(new QueryExpressionLdap(QueryExpressionLdap.GROUP , queryString), fetchLimit);
    }

    public static DunesQuery createLdapUserQuery( String queryString , long fetchLimit)
    {
        if ( queryString == null || queryString.length() == 0 )
        {
            queryString = "*";
        }
        else
        {
            queryString += "*";
        }

        return new DunesQuery(new QueryExpressionLdap(QueryExpressionLdap.USERWITHOUTCOMPUTER , queryString), fetchLimit);
    }
    
    public static DunesQuery createContainerElementQuery( String queryString , long fetchLimit)
    {
        if ( queryString == null || queryString.length() == 0 )
        {
            queryString = "*";
        }
        else
        {
            queryString += "*";
        }

        return new DunesQuery(new QueryExpressionLdap(QueryExpressionLdap.CONTAINER , queryString), fetchLimit);
    }


    public static DunesQuery createLdapElementQuery( final String className, String queryString , long fetchLimit)
    {
        if ( queryString == null || queryString.length() == 0 )
        {
            queryString = "*";
        }
        else
        {
            // The user text is escaped but its own wildcards are kept, then a trailing "*" is
            // added.
            queryString = escapeFilterValue( queryString, true ) + "*";
        }

        // The class name is escaped with wildcards disabled, so it matches only that exact class.
        final String qString = "(&(objectClass="+escapeFilterValue( className, false )+")(name=" + queryString + "))";

        return new DunesQuery(new QueryExpressionLdap(qString ), fetchLimit);
    }


    public static DunesQuery findGroupForUser(final String user)
    {
        // Builds a reverse-membership expression with no fetch limit; LdapGroup passes either a DN
        // or the configured member attribute value.
        return new DunesQuery(new QueryExpressionLdap( "_dunes_member="+user ) );
    }

    public static DunesQuery createCustomLdapQuery(final String queryString,final long fetchLimit)
    {
        return new DunesQuery(new QueryExpressionLdap(queryString), fetchLimit);
    }

    /**
     * Escapes backslash, parentheses and NUL as backslash-hex pairs, and '*' too unless wildcards
     * are kept; with wildcards kept "a(b*" becomes "a\28b*". A null value is returned as null.
     */
    private static String escapeFilterValue( final String value, final boolean keepWildcards )
    {
        if ( value == null )
        {
            return null;
        }
        final StringBuilder sb = new StringBuilder( value.length() );
        for ( int i = 0; i < value.length(); i++ )
        {
            final char c = value.charAt( i );
            switch ( c )
            {
                case '\\':
                    sb.append( "\\5c" );
                    break;
                case '(':
                    sb.append( "\\28" );
                    break;
                case ')':
                    sb.append( "\\29" );
                    break;
                case '\0':
                    sb.append( "\\00" );
                    break;
                case '*':
                    sb.append( keepWildcards ? "*" : "\\2a" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }



}
