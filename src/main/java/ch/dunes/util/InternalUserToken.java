package ch.dunes.util;

import java.io.Serializable;

/**
 * We may use internal tokens for performing operations on system workflows. We have to be able to
 * recognize them and handle them little differently than 'real' tokens. For that purpose we can use this class.
 */
public class InternalUserToken extends UserToken implements Serializable {
    private static final long serialVersionUID = 1L;

    public InternalUserToken() {
        // The no-argument form binds the token to the "__SYSTEM" tenant.
        super("internal", "internal", "__SYSTEM");
    }

    public InternalUserToken(final String tenantId) {
        super("internal", "internal", tenantId);
    }

    /**
     * Only principal and password are checked, so a plain UserToken carrying those values also
     * counts as internal; the tenant is ignored.
     */
    public static boolean isInternal(final UserToken userToken) {
        if ("internal".equals(userToken.getPrincipal()) && userToken.getPassword() != null && "internal".equals(String.valueOf(userToken.getPassword()))) {
            return true;
        }
        return false;
    }
}
