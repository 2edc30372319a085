package com.dynatrace.tools.android;

import com.android.build.api.AndroidPluginVersion;

/**
 * The verified version of the Android Gradle plugin applied to the module.
 */
public class AgpVersion {

    private final AndroidPluginVersion androidPluginVersion;

    public AgpVersion(AndroidPluginVersion androidPluginVersion) {
        this.androidPluginVersion = androidPluginVersion;
    }

    public AndroidPluginVersion getAndroidPluginVersion() {
        return androidPluginVersion;
    }

    @Override
    public String toString() {
        return androidPluginVersion.toString();
    }
}
