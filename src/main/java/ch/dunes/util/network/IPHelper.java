/*
 * Collects the names and addresses this host reports for itself through java.net, for use where
 * other machines need to reach it. Each lookup logs a warning and falls back to "localhost" or an
 * empty array instead of throwing. The sets keep first-seen order and drop duplicates.
 */
package ch.dunes.util.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names and addresses under which this host can be reached from other machines.
 */
public class IPHelper
{
    private static final Logger log = LoggerFactory.getLogger(IPHelper.class);

    private static final String LOCALHOST = "localhost";

    /**
     * The local host name, or "localhost" when the local host cannot be resolved.
     */
    public static String getHostname()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            log.warn("Cannot resolve the local host name, using '" + LOCALHOST + "'.", e);
            return LOCALHOST;
        }
    }

    /**
     * The local host name and its fully qualified name, without duplicates, without "localhost"
     * and without names that are only an address literal; empty when the local host cannot be
     * resolved.
     */
    public static String[] getExternalHostnames()
    {
        // The LinkedHashSet keeps the short host name before the canonical one and drops the
        // second when both are equal.
        Set<String> names = new LinkedHashSet<String>();
        try
        {
            InetAddress localHost = InetAddress.getLocalHost();
            String literal = localHost.getHostAddress();
            for (String name : new String[] { localHost.getHostName(), localHost.getCanonicalHostName() })
            {
                // With host name "build7" and canonical name "build7.lan", both are kept. If
                // reverse lookup fails, getCanonicalHostName returns the address text, which
                // equals literal and is skipped.
                if (name != null && name.length() > 0 && !name.equals(literal) && !LOCALHOST.equalsIgnoreCase(name))
                {
                    names.add(name);
                }
            }
        }
        catch (UnknownHostException e)
        {
            log.warn("Cannot resolve the local host, no host name is available.", e);
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The addresses of all active network interfaces except loopback ones, as text without any
     * IPv6 "%zone" suffix; empty when the interfaces cannot be listed.
     */
    public static String[] getExternalIPAddresses()
    {
        Set<String> addresses = new LinkedHashSet<String>();
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // Interfaces that are down and loopback interfaces are skipped entirely; the check
                // below also drops loopback addresses found on other interfaces.
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (address.isLoopbackAddress())
                    {
                        continue;
                    }
                    String text = address.getHostAddress();
                    // An IPv6 text such as "fe80:0:0:0:1%eth0" is cut at '%' to "fe80:0:0:0:1", so
                    // the same address on two zones is added only once.
                    int zone = text.indexOf('%');
                    addresses.add(zone < 0 ? text : text.substring(0, zone));
                }
            }
        }
        catch (SocketException e)
        {
            log.warn("Cannot list the network interfaces, no address is available.", e);
        }
        return addresses.toArray(new String[addresses.size()]);
    }
}
