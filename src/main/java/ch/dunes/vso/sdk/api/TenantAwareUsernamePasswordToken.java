/*
 * Extends the user name and password credential with the name of a tenant.
 */
package ch.dunes.vso.sdk.api;

/**
 * A user name and password token that also names the user's tenant.
 */
public interface TenantAwareUsernamePasswordToken extends IUsernamePasswordToken {

	String getTenant();
}
