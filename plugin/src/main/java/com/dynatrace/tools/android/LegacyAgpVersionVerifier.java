/*
 * Checks by reflection whether the newer variant API class can be loaded, and if so returns with
 * no effect. Otherwise it looks for the Android plugin's version class to tell a non-Android
 * project apart from an unsupported plugin version. It throws a RuntimeException in either of
 * those cases.
 */
package com.dynatrace.tools.android;

import java.lang.reflect.Field;

/**
 * Rejects Android Gradle Plugin versions that do not provide the AndroidComponentsExtension API.
 */
public class LegacyAgpVersionVerifier {

    /**
     * The private constructor prevents instantiation, leaving only the static check.
     */
    private LegacyAgpVersionVerifier() { }

    /**
     * Verify the correct version of the android Gradle Plugin is being used.
     */
    public static void verifyLegacyAgpVersion() {
        try {
            Class.forName("com.android.build.api.variant.AndroidComponentsExtension");
        } catch (ClassNotFoundException latestVersionNotFound) {
            Class<?> androidPluginVersionClass = null;

            // Two version class names are tried in turn. If neither loads, the project is reported
            // as not being an Android project.
            try {
                androidPluginVersionClass = Class.forName("com.android.Version");
            } catch (ClassNotFoundException ignore) {
                try {
                    androidPluginVersionClass = Class.forName("com.android.builder.model.Version");
                } catch (ClassNotFoundException androidVersionClassNotFound) {
                    throw new RuntimeException("The Dynatrace Android Gradle Plugin can only be applied to Android projects");
                }
            }

            String androidGradlePluginVersion;
            try {
                Field versionField = androidPluginVersionClass.getDeclaredField("ANDROID_GRADLE_PLUGIN_VERSION");
                // The field is static, so get receives null. Any reflection failure, including a
                // non-String value failing the cast, is reported as an unknown version.
                androidGradlePluginVersion = (String) versionField.get(null);
            } catch (Exception e) {
                throw new RuntimeException("Unknown Android Gradle Plugin version detected");
            }
            // Reached only after the extension class was missing and a version string was read, so
            // this path always ends in an exception.
            throw new RuntimeException("Android Gradle Plugin version \"" + androidGradlePluginVersion + "\"" + " is not supported. Make sure to use the latest version of the Dynatrace Android Gradle Plugin.");
        }
    }
}
