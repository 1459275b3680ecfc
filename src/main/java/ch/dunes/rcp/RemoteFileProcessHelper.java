package ch.dunes.rcp;

public class RemoteFileProcessHelper {
    
    public final static long K_BYTE = 1024;

    /**
     * 1 MB = 1 048 576 bytes and 1 GB = 1 073 741 824, using base-1024 units.
     */
    public final static long M_BYTE = K_BYTE * K_BYTE;

    public final static long G_BYTE = M_BYTE * K_BYTE;

    /**
     * Returns a readable size of a given file size.
     * 
     * @param size The file size
     * @return The readable size [ <code>String</code> with unit ]
     */
    public static String getReadableSize(long size) {
        if (size < K_BYTE) {
            return size + " Bytes";
        } else if (size < M_BYTE) {
            // The value is truncated to two decimals, not rounded. For example, 1536 gives 1.5 KB
            // and 1599 gives 1.56 KB.
            return ((int)(((double)size / K_BYTE) * 100)) / 100.0 + " KB";
        } else if (size < G_BYTE) {
            return ((int)(((double)size / M_BYTE) * 100)) / 100.0 + " MB";
        } else {
            return ((int)(((double)size / G_BYTE) * 100)) / 100.0 + " GB";
        }
    }

    /**
     * Returns a readable speed of a given file size.
     * 
     * @param speed The speed
     * @param unit The base speed unit, "b" if <code>null</code>
     * @return The readable size [ <code>String</code> with unit ]
     */
    public static String getReadableSpeed(double speed, String unit) {
        if (unit == null) {
            unit = "b";
        }
        // Below 1024 the double is printed as is, for example "512.0 b/s", with no truncation.
        if (speed < K_BYTE) {
            return speed + " " + unit + "/s";
        } else if (speed < M_BYTE) {
            return ((int)((speed / K_BYTE) * 100)) / 100.0 + " K" + unit + "/s";
        } else if (speed < G_BYTE) {
            return ((int)((speed / M_BYTE) * 100)) / 100.0 + " M" + unit + "/s";
        } else {
            return ((int)((speed / G_BYTE) * 100)) / 100.0 + " G" + unit + "/s";
        }
    }

    /**
     * Returns a readable time of a given time in milliseconds.
     * 
     * @param t The time in milliseconds
     * @return The readable time [ <code>String</code> like 01h02m03s0004ms ]
     */
    public static String getReadableTime(long t) {
        StringBuffer buffer = new StringBuffer("");

        // -1 means a unit is not shown, so only the units that are reached get printed.
        long s = -1, m = -1;
        int h = -1;
        
        // Example: 3723004 ms gives 01h02m03s0004ms, and 999 gives 0999ms. Minutes and seconds
        // appear only once the time reaches them, even when they are zero, so 3600000 gives
        // 01h00m00s0000ms.
        if (t >=  1000) {
            s = t / 1000;
            t %= 1000;
        }
        if (s >= 60) {
            m = s / 60;
            s %= 60;
        }
        if (m >= 60) {
            h = (int)(m / 60);
            m %= 60;
        } 
        
        if (h > -1) buffer.append(fillZero(2, h) + "h");
        if (m > -1) buffer.append(fillZero(2, m) + "m");
        if (s > -1) buffer.append(fillZero(2, s) + "s");
        buffer.append(fillZero(4, t) + "ms");
        return buffer.toString();
    }
    /**
     * Pad the value with leading zeros.
     * @param nb The minimum number of chars
     * @param value The value
     * @return The string
     */
    private static String fillZero(int nb, long value) {
        String str = new String("" + value);
        // Values longer than nb are kept whole, not cut.
        while(str.length() < nb)
            str = "0" + str;
        return str;
    }
}
