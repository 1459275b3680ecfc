/*
 * Maps protocol names to CmdHandler classes and creates them by reflection, keeping one cached
 * instance per upper-cased name. getHandler first checks the instance cache and otherwise calls
 * createHandler. createHandler looks the name up in the static class table, loads the class,
 * instantiates it with its no-argument constructor and checks its type. Any failure becomes a
 * NoSuchProtocolException. Later calls with the same name get the same handler object.
 */
package ch.dunes.rcp;

import java.util.Hashtable;

public class CmdHandlerFactory {
    /**
     * Upper-case protocol key to fully qualified handler class name; fixed when the class loads.
     */
    private static Hashtable classes = null;

    /**
     * Upper-case protocol key to the handler already created for it, filled by getHandler.
     */
    private static Hashtable instances = null;

    static {
        classes = new Hashtable(10);
        instances = new Hashtable(10);

        classes.put("FTP", "ch.dunes.rcp.ftp.FTPHandler");
        classes.put("SSH", "ch.dunes.rcp.ssh.SSHHandler");
        classes.put("DFT", "ch.dunes.rcp.ftp.DFT2Handler");
        classes.put("LOCAL", "ch.dunes.rcp.local.LocalHandler");
    }

    public CmdHandlerFactory() {
    }

    public static CmdHandler getHandler(CmdProtocol protocol) throws NoSuchProtocolException {
        if (protocol == null)
            throw new NullPointerException("Protocol cannot be null");
       
        // Upper-casing makes "ftp" and "FTP" share one cache entry and match the keys of the class
        // table.
        String name = protocol.getName().toUpperCase();
        CmdHandler result = (CmdHandler) instances.get(name);
        if (result == null) {
            // An unknown name throws here, so it never reaches the cache.
            result = createHandler(name);
        }
        if (result == null) {
            throw new NoSuchProtocolException("Protocol '" + name + "' Not exists");
        }
        if (result != null) {
            instances.put(name, result);
        }
        return result;
    }

    private static CmdHandler createHandler(String name) throws NoSuchProtocolException {
        CmdHandler result = null;
        String className = (String) classes.get(name);
        if (className == null) {
            throw new NoSuchProtocolException("Protocol '" + name + "' Not exists");

        }
        try {
            Class clazz = null;
            // The context class loader is tried first so handler classes it can see are found,
            // then Class.forName is used as a fallback.
            try {
                // Try with the thread context classloader
                clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
            } catch (ClassNotFoundException err) {
                // Try with the default classloader
                clazz = Class.forName(className);
            }
            // The handler class needs an accessible no-argument constructor, or one of the catches
            // below applies.
            Object o = clazz.newInstance();

            if (!(o instanceof CmdHandler))
                throw new NoSuchProtocolException("Protocol '" + name + "' has a bad handler");
            else
                result = (CmdHandler) o;
                
            return result;
        } catch (ClassNotFoundException err) {
            throw new NoSuchProtocolException("Protocol '" + name + "' bad instentiation 'ClassNotFoundException'", err);
        } catch (InstantiationException err) {
            throw new NoSuchProtocolException("Protocol '" + name + "' bad instentiation 'InstantiationException'", err);
        } catch (IllegalAccessException err) {
            throw new NoSuchProtocolException("Protocol '" + name + "' bad instentiation 'IllegalAccessException'", err);
        }
    }
}
