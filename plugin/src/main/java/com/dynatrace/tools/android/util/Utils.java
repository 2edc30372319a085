package com.dynatrace.tools.android.util;

import java.io.IOException;
import java.util.Collections;

import org.gradle.api.GradleException;
import org.gradle.util.GradleVersion;

public final class Utils {

    private static final GradleVersion MIN_GRADLE_VERSION = GradleVersion.version("8.0");
    private static final String PLUGIN_DESCRIPTOR =
            "META-INF/gradle-plugins/com.dynatrace.instrumentation.properties";

    private Utils() {
    }

    public static void verifyGradleVersion() {
        if (GradleVersion.current().compareTo(MIN_GRADLE_VERSION) < 0) {
            throw new GradleException("The Dynatrace Android Gradle plugin requires "
                    + MIN_GRADLE_VERSION + " or newer, but the build runs with "
                    + GradleVersion.current());
        }
    }

    /**
     * True when the build script class path (the context class loader while a build script runs)
     * holds the plugin descriptor more than once, i.e. another version of the plugin too.
     */
    public static boolean isOldPluginApplied() {
        try {
            return Collections.list(Thread.currentThread().getContextClassLoader()
                    .getResources(PLUGIN_DESCRIPTOR)).size() > 1;
        } catch (IOException e) {
            throw new GradleException("Unable to inspect the build script classpath", e);
        }
    }

    public static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
