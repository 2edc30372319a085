/*
 * Exposes one fixed version through static getters, both as two identical dotted strings and as
 * four integer parts; nothing changes at runtime.
 */
package com.dynatrace.android.internal.api;

public final class SessionReplayVersion {

    private static final String version = "8.339.1.1004";
    private static final String fullVersion = "8.339.1.1004";
    /**
     * Keep these four parts in step with the strings above: 8, 339, 1 and 1004 read left to right
     * as the dotted version.
     */
    private static final int major = 8;
    private static final int minor = 339;
    private static final int revision = 1;
    private static final int buildNumber = 1004;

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
