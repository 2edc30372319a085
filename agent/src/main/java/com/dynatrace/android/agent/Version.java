package com.dynatrace.android.agent;

/**
 * This class provides access to version information for the agent library.
 */
public final class Version
{
    /**
     * The version.
     */
    private final static String version = "8.347.1.1003";

    /**
     * The full version.
     */
    private final static String fullVersion = "8.347.1.1003";

    /**
     * The major version number.
     */
    private final static int major = 8;

    /**
     * The minor version number.
     */
    private final static int minor = 347;

    /**
     * The revision number.
     */
    private final static int revision = 1;

    /**
     * The secondary build number.
     */
    private final static int buildNumber = 1003;

    /**
     * Gets the version of the library represented as "8.347.1.1003".
     *
     * @return the version of the library.
     */
    public static String getVersion()
    {
        // This string is kept separately and is not built from the numeric fields, so update it
        // together with major, minor, revision and buildNumber whenever any of them changes.
        return version;
    }

    /**
     * Gets the full version of the library represented as "8.347.1.1003". This version is
     * built up from the major, minor, revision and the secondary build number.
     *
     * @return the full version of the library.
     */
    public static String getFullVersion()
    {
        // Holds the same literal as getVersion(). It should equal the four numbers joined by dots:
        // 8, 347, 1 and 1003 give "8.347.1.1003".
        return fullVersion;
    }

    /**
     * Gets the major version number of the library. This is the first part of the version
     * string (i.e. "8" in "8.347.1.1003").
     *
     * @return the major version number of the library.
     */
    public static int getMajor()
    {
        return major;
    }

    /**
     * Gets the minor version number of the library. This is the second part of the version
     * string (i.e. "347" in "8.347.1.1003").
     *
     * @return the minor version number of the library.
     */
    public static int getMinor()
    {
        return minor;
    }

    /**
     * Gets the revision number of the library. This is the third part of the version
     * string (i.e. "1" in "8.347.1.1003").
     *
     * @return the revision number of the library.
     */
    public static int getRevision()
    {
        return revision;
    }

    /**
     * Gets the secondary build number for the library. This is the last part of the version
     * string (i.e. "1003" in "8.347.1.1003").
     *
     * @return the secondary build number for the library.
     */
    public static int getBuildNumber()
    {
        // This is the fourth and last dot-separated part. Every getter returns a fixed constant,
        // so nothing here parses the version string.
        return buildNumber;
    }
}
