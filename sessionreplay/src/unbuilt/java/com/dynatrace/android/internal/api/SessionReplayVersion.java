/*
 * Holds the session replay library's version as fixed constants, read through static getters: a
 * dotted version string, a full version string (identical here), and its four numeric parts.
 */
package com.dynatrace.android.internal.api;

//* SessionReplayVersion *//
public final class SessionReplayVersion {

    private final static String version = "8.337.2.1010";
    private final static String fullVersion = "8.337.2.1010";

    /**
     * These four integers match the dotted fields of the version strings in order, so any version
     * change must update both forms.
     */
    private final static int major = 8;
    private final static int minor = 337;
    private final static int revision = 2;
    private final static int buildNumber = 1010;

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
