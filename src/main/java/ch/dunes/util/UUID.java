/*
 * Builds identifiers from the current millisecond, a counter for repeats within one millisecond,
 * and host data. A static initializer fixes, once per class load, a hash value and an MD5 hex of
 * the local host address, or of runtime properties when the host cannot be resolved. Each
 * constructor call records the time and counter under one shared lock. toString, getLongId and
 * getUniqueId then render these values.
 */
package ch.dunes.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A time based universal identifier.
 */
public final class UUID {
    private int unique;

    private long time;

    private long moreTime;

    private static String address;

    // ===================================================================
    private static int hostUnique;

    private static Object mutex = new Object();

    private static long lastTime;

    private static long incrementor;

    // ten years in milliseconds
    private static long CYCLIC_TIME_1 = 315360000000L;

    // ==============================================================================

    static {
        // This is the identity hash of a new object, taken once, so every instance made in this
        // run shares the same value.
        hostUnique = new Object().hashCode();

        lastTime = System.currentTimeMillis();

        try {
            address = StringUtil.toMd5(InetAddress.getLocalHost().getHostAddress());

        } catch (UnknownHostException ex) {
            address = generateNoNetworkID();
        }
    }

    private static String generateNoNetworkID() {
        /*
         * 1 : Thread.activeCount() 2 : System.getProperty("os.version") 3 :
         * System.getProperty("user.name") 4 : System.getProperty("java.version") concat
         * the 4 and hash it
         */
        String nid = "" + Thread.activeCount() + System.getProperty("os.version")
                + System.getProperty("user.name") + System.getProperty("java.version");
        System.out.println(nid);
        return StringUtil.toMd5(nid);

    }

    public UUID() {
        // The lock makes reading and updating lastTime and incrementor a single step across
        // threads.
        synchronized (mutex) {
            /* we use time so the number will be linear with date of creation */
            time = System.currentTimeMillis();

            // Instances made in the same millisecond get counters 0, 1, 2 and so on; a new
            // millisecond resets the counter to 0.
            if (time == lastTime) {
                incrementor++;
            } else {
                incrementor = 0;
                lastTime = time;
            }

            moreTime = incrementor;

            unique = hostUnique;
        }
    }

    @Override
    public String toString() {
        return Integer.toString(unique, 16) + "-" + Long.toString(time, 16) + "-"
                + Long.toString(moreTime, 16) + "-" + address;
    }

    public long getLongId() {

        // For example, moreTime 1 and time T give T + 315360000000, so each counter step adds ten
        // years of milliseconds.
        return moreTime * CYCLIC_TIME_1 + time;
    }

    public static long getNextLong() {

        return new UUID().getLongId();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof UUID) {
            UUID uuid = (UUID) obj;

            return (unique == uuid.unique) && (time == uuid.time)
                    && address.equals(uuid.address) && (moreTime == uuid.moreTime);
        }

        return false;
    }

    /**
     * @return an unique id. This is limited to 25 characters.
     */
    public static String getDunesUniqueId() {

        return getUniqueId(25);
    }

    /* Private methods */
    private static String getUniqueId(int digit) {
        String hostName, hostAddress;
        try {

            hostName = InetAddress.getLocalHost().getCanonicalHostName();

        } catch (UnknownHostException e) {

            hostName = "localhost";
        }
        try {
            byte[] addressBytes = InetAddress.getLocalHost().getAddress();

            hostAddress = addressBytes[0] + "" + addressBytes[1] + "" + addressBytes[2] + "" + addressBytes[3];

        } catch (UnknownHostException e) {

            hostAddress = "127001";

        }

        String nid = "" + hostName + hostAddress;

        // The counter value comes first so results sort by creation time; the MD5 of nid is there
        // to protect the host's address.
        String result = getNextLong() + StringUtil.toMd5(nid);
        // A result longer than digit is cut to digit - 1 characters, and the loop below then
        // prepends one "0"; for 25, a 30-character string becomes "0" plus its first 24
        // characters.
        if (result.length() > digit) {
            result = result.substring(0, digit - 1);
        }
        while (result.length() < digit) {
            result = "0" + result;
        }
        return result;
    }
}
