/*
 * Declares the two parts of a login credential: a principal of any type and a char-array password.
 */
package ch.dunes.vso.sdk.api;

/**
 * A token made of a user name and a password.
 */
public interface IUsernamePasswordToken {

	Object getPrincipal();

	char[] getPassword();
}
