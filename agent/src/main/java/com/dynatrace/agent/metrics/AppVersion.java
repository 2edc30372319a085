package com.dynatrace.agent.metrics;

/**
 * The version code and version name of the monitored app; the name is null when the app has none.
 */
public class AppVersion {

    private final long versionCode;
    private final String versionName;

    public AppVersion(long versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }
}
