/*
 * Checks the Android Gradle plugin version given to it against a half-open supported range, from
 * 8.1.1 inclusive up to but not including 10.0 alpha 1. Preview builds only produce an info log.
 * Any version outside the range aborts the build with a RuntimeException.
 */
package com.dynatrace.tools.android;

import com.android.build.api.AndroidPluginVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgpVersionVerifier {

    private static final Logger logger = LoggerFactory.getLogger("AgpVersionVerifier");

    private static final AndroidPluginVersion MIN_VERSION = new AndroidPluginVersion(8, 1, 1);
    /**
     * This is an exclusive upper bound. Because isVersionTooHigh uses >= 0, 10.0 alpha 1 itself
     * and every version ordered after it are rejected.
     */
    private static final AndroidPluginVersion MAX_VERSION = new AndroidPluginVersion(10, 0).alpha(1);

    private static boolean isVersionTooLow(AndroidPluginVersion curVersion) {
        return curVersion.compareTo(MIN_VERSION) < 0;
    }

    private static boolean isVersionTooHigh(AndroidPluginVersion curVersion) {
        return curVersion.compareTo(MAX_VERSION) >= 0;
    }

    public static void verifyAgpVersion(AndroidPluginVersion androidPluginVersion) {

        // A non-null preview type marks an alpha, beta or similar build. It is logged only, and
        // the range check below still runs.
        if (androidPluginVersion.getPreviewType() != null) {
            logger.info(
                    "[Dynatrace] Preview version of the Android Gradle plugin detected. For production builds"
                            + " a stable Android Gradle plugin version is recommended.");
        }

        // Example: 8.1.0 compares below 8.1.1 and throws, 9.2.0 falls inside the range and returns
        // normally, and 10.0.0 is at or above the bound and throws.
        if (isVersionTooHigh(androidPluginVersion) || isVersionTooLow(androidPluginVersion)) {
            throw new RuntimeException(
                    androidPluginVersion
                            + " is not supported. Make sure to use the latest version of the Dynatrace Android Gradle"
                            + " Plugin");
        }
    }
}
