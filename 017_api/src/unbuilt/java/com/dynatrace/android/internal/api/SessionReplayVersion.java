/*
 * Reports a fixed version, as a dotted string and as four numbers, through static getters that
 * return literals rather than reading the fields.
 */
package com.dynatrace.android.internal.api;

public final class SessionReplayVersion {
    private static final int major = 8;
    private static final int minor = 337;
    private static final int revision = 3;
    private static final int buildNumber = 1013;
    private static final String version = "8.337.3.1013";
    private static final String fullVersion = "8.337.3.1013";

    /**
     * The text joins major, minor, revision and build number with dots; changing any part means
     * editing every matching literal.
     */
    public static String getVersion() {
        return "8.337.3.1013";
    }

    public static String getFullVersion() {
        return "8.337.3.1013";
    }

    public static int getMajor() {
        return 8;
    }

    public static int getMinor() {
        return 337;
    }

    public static int getRevision() {
        return 3;
    }

    public static int getBuildNumber() {
        return 1013;
    }
}
