package ch.dunes.plugin;

import ch.dunes.util.VersionUtil;

public class PluginVersionHelper {

    /**
     * Hold a version and a build number
     */
    public final static class Version {
        public String version;

        public long buildNumber;

        public Version(String version, long buildNumber) {
            this.version = version;
            this.buildNumber = buildNumber;
        }
    }

    /**
     * Encode versions informations to a string
     * @param version The <code>Version</code>
     * @return The version formated
     */
    public static String encodeInstalledVersion(Version version) {
        return version.version + "." + version.buildNumber;
    }

    /**
     * Decode versions informations to a <code>Version</code>
     * @param property The property
     * @return The version [ <code>Version</code> ], or <code>null</code> if it cannot be decoded
     */
    public static Version decodeInstalledVersion(String property) {
        String version = "";
        long buildNumber = 0;
        try {
            if (property == null) {
                // -1 marks an unknown build, so any real build compares as newer.
                buildNumber = -1;
            } else if (property.startsWith("B")) {
                // Build number only, prefixed with "B"
                try {
                    buildNumber = Long.parseLong(property.substring(1));
                } catch (NumberFormatException ex) {
                    buildNumber = -1;
                }
            } else {
                int index = property.lastIndexOf(".");
                // With no dot, lastIndexOf gives -1 and substring throws. The outer catch then
                // turns that into a null result.
                version = property.substring(0, index);
                String buildNumberAsString = property.substring(index + 1);
                try {
                    buildNumber = Long.parseLong(buildNumberAsString);
                } catch (NumberFormatException ex) {
                    buildNumber = -1;
                }
            }
            return new Version(version, buildNumber);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Compare versions informations
     * @param current The <code>Version</code> [ current ]
     * @param installed The <code>Version</code> [ installed ]
     * @return The comparison result [ <code>long</code> ]
     */
    public static long compareInstalledVersion(Version current, Version installed) {
        long compare;
        // Version strings are only compared when both are non-empty. Otherwise the build numbers
        // alone decide.
        if ((current.version != null) && !current.version.equals("") && (installed.version != null) && !installed.version.equals("")) {
            try {
                compare = VersionUtil.compareVersions(VersionUtil.trimVersion(current.version), VersionUtil.trimVersion(installed.version));
            } catch (Exception err) {
                compare = 0;
            }
        } else {
            compare = 0;
        }
        if (compare == 0) {
            // Equal or uncomparable versions fall back to build order. A positive result means
            // current is newer.
            compare = current.buildNumber - installed.buildNumber;
        }
        return compare;
    }

}
