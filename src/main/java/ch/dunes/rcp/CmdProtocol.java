/*
 * Describes one remote command or transfer: a protocol name, which CmdHandlerFactory uses to pick
 * a handler, an authenticator, source and destination addresses, a direction and free-form string
 * properties. The static factories set the direction and order the addresses so data always flows
 * from source to destination. Only the name is required; the authenticator and addresses may be
 * null.
 */
package ch.dunes.rcp;

import java.net.InetSocketAddress;
import java.util.Properties;

public class CmdProtocol {
    public static final int DIRECTION_PUT = 1;
    public static final int DIRECTION_GET = 2;
    public static final int DIRECTION_CMD = 0;
    public static final int DEFUALT_PORT = 0;

    /**
     * Package-visible so RCPException can read it directly.
     */
    String name = null;

    private CmdAuthenticator auth;

    InetSocketAddress source;

    /**
     * Package-visible; RCPException takes its host name from here and uses "UnknownHost" when it
     * is null.
     */
    InetSocketAddress destination;

    int direction = DIRECTION_CMD;

    /**
     * Separate for each instance; getProperties hands out this same object, so changes made
     * through it are seen by getProperty.
     */
    private Properties props = new Properties();

    public String getName() {
        return name;
    }

    public static CmdProtocol createPutProtocol(String name, CmdAuthenticator a, InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
        return new CmdProtocol(name, a, localAddress, remoteAddress, DIRECTION_PUT);
    }

    public static CmdProtocol createGetProtocol(String name, CmdAuthenticator a, InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
        // The addresses are swapped: for a get the remote address becomes the source and the local
        // address the destination.
        return new CmdProtocol(name, a, remoteAddress, localAddress, DIRECTION_GET);
    }

    public static CmdProtocol createCommandProtocol(String name, CmdAuthenticator a, InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
        return new CmdProtocol(name, a, localAddress, remoteAddress, DIRECTION_CMD);
    }

    public static CmdProtocol createCommandProtocol(String name, CmdAuthenticator a, InetSocketAddress remoteAddress) {
        // The local address is left null, so getSource returns null for this protocol.
        return createCommandProtocol(name, a, null, remoteAddress);
    }

    /**
     * dir is stored as given and is not checked against the DIRECTION constants.
     */
    public CmdProtocol(String name, CmdAuthenticator a, InetSocketAddress source, InetSocketAddress destination, int dir) {
        if (name == null)
            throw new NullPointerException("Name cannot be null");

        this.name = name;
        this.auth = a;
        this.source = source;
        this.destination = destination;
        this.direction = dir;
    }

    /**
     * For subclasses: a command protocol with no source and the remote host as destination.
     */
    protected CmdProtocol(String name, CmdAuthenticator a, InetSocketAddress remoteHost) {
        if (name == null)
            throw new NullPointerException("Name cannot be null");

        this.name = name;
        this.auth = a;
        this.source = null;
        this.destination = remoteHost;
        this.direction = DIRECTION_CMD;
    }

    /**
     * Returns a property
     * 
     * @param key The property name
     * @return The property value [ <code>String</code> ]
     */
    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /**
     * Sets a property
     * 
     * @param key The property name
     * @param value The property value
     */
    public void setProperty(String key, String value) {
        // Properties is a Hashtable, so a null key or value throws NullPointerException.
        props.setProperty(key, value);
    }

    /**
     * Returns the properties of the protocol
     * 
     * @return The properties [ <code>java.util.Properties </code> ]
     */
    public Properties getProperties() {
        return props;
    }

    public CmdAuthenticator getAuth() {
        return auth;
    }

    public InetSocketAddress getDestination() {
        return destination;
    }

    public int getDirection() {
        return direction;
    }

    public InetSocketAddress getSource() {
        return source;
    }

}
