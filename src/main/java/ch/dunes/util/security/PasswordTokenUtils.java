/*
 * Wraps a session id as a "T#" token and tells tokens from passwords: only "T#" followed by
 * parseable UUID text counts as a token.
 */
package ch.dunes.util.security;

import java.util.UUID;

public class PasswordTokenUtils
{
    private static final String TOKEN_PREFIX = "T#";

    public static String prepare(final String sessionId)
    {
        return TOKEN_PREFIX + sessionId;
    }

    public static String extractSessionId(final String credentials)
    {
        // "T#" plus a UUID yields the UUID text; "T#abc" or null yields null.
        return isPasswordCredentials(credentials) 
                ? null
                : credentials.substring(TOKEN_PREFIX.length());
    }

    public static boolean isPasswordCredentials(final String credentials)
    {
        if (credentials == null || !credentials.startsWith("T#"))
        {
            return true;
        }

        try
        {
            // UUID.fromString throws IllegalArgumentException on non-UUID text, which sends the
            // value to the password branch.
            UUID.fromString(credentials.substring(TOKEN_PREFIX.length()));
            return false;
        }
        catch (final IllegalArgumentException e)
        {
            return true;
        }
    }
}
