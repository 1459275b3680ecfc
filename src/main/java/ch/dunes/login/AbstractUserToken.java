/*
 * Subclasses supply both values; since the token is Serializable, whatever they hold must be
 * serializable too.
 */
package ch.dunes.login;

import java.io.Serializable;

/**
 * A user's login token: who the user is and what proves it.
 */
public abstract class AbstractUserToken implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract Object getPrincipal();

	public abstract Object getCredentials();
}
