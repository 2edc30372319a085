/*
 * Holds the plugin's version as fixed constants, both as a dotted string and as its four numeric
 * parts, exposed through static getters.
 */
package com.dynatrace.tools.android;

public final class Version {

    /**
     * Both strings hold the same value, and the four integers below match its dotted parts in
     * order.
     */
    private static final String version = "8.349.2.1013";
    private static final String fullVersion = "8.349.2.1013";
    
    private static final int major = 8;
    private static final int minor = 349;
    private static final int revision = 2;
    private static final int buildNumber = 1013;

    public static String getVersion() {
        return version;
    }

    public static String getFullVersion() {
        return fullVersion;
    }

    public static int getMajor() {
        return major;
    }

    public static int getMinor() {
        return minor;
    }
    
    public static int getRevision() {
        return revision;
    }

    public static int getBuildNumber() {
        return buildNumber;
    }
}
