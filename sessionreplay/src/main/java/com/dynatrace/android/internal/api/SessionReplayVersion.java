/*
 * Exposes fixed version values through static getters that just return compile-time constants,
 * with no state or call order.
 */
package com.dynatrace.android.internal.api;

/**
 * Contains the version information.
 */
public final class SessionReplayVersion {
    /**
     * The string and the four numeric parts are kept in agreement by hand: "8.347.1.1003" matches
     * major 8, minor 347, revision 1, build 1003.
     */
    private static final String version = "8.347.1.1003";
    private static final String fullVersion = "8.347.1.1003";
    private static final int major = 8;
    private static final int minor = 347;
    private static final int revision = 1;
    private static final int buildNumber = 1003;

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
