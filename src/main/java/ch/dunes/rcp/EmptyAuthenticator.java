/*
 * Authenticator named "local" with a null user name and a null password.
 */
package ch.dunes.rcp;

public class EmptyAuthenticator extends CmdAuthenticator {

    public static void main(String[] args) {
    }

    public String getName() {
        return "local";
    }

    public EmptyAuthenticator() {
        super(null, (String) null);
    }
}
