/*
 * Exception carrying a flag that callers read through isSystemTenantOrigin; only the boolean
 * constructors set it, and the other constructors leave it false.
 */
package ch.dunes.util;

public class AccessException extends DunesServerException {

	private static final long serialVersionUID = 3259362232010901280L;

	/**
	 * Package-private and not final, so code in this package can still change it after
	 * construction; it defaults to false.
	 */
	boolean systemTenantOrgining;
	
	public AccessException() {
		super();
	}

	/**
	 * @param message
	 */
	public AccessException(String message) {
		super(message);
	}

	/**
	 * @param systemTenantorgin
	 */
	public AccessException(boolean systemTenantorgin) {
		super();
		systemTenantOrgining = systemTenantorgin;
	}

	/**
	 * @param message
	 * @param systemTenantorgin
	 */
	public AccessException(String message, boolean systemTenantorgin) {
		super(message);
		systemTenantOrgining = systemTenantorgin;
	}
	
	public boolean isSystemTenantOrigin() {
		return systemTenantOrgining;
	}
	
}
