/*
 * Holds one fixed version as constants and returns it through static getters, both as the dotted
 * string and as four separate numbers.
 */
package com.dynatrace.android.internal.api;

public final class SessionReplayVersion {

    private static final String version = "8.287.1.1006";
    /**
     * Same string as version, so getFullVersion and getVersion return identical text.
     */
    private static final String fullVersion = version;
    /**
     * These numbers are not parsed from version, so any change to that string must be repeated in
     * all four fields.
     */
    private static final int major = 8;
    private static final int minor = 287;
    private static final int revision = 1;
    private static final int buildNumber = 1006;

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
