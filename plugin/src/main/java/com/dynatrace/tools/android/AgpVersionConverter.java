package com.dynatrace.tools.android;

import com.android.build.api.variant.AndroidComponentsExtension;

import org.gradle.api.Project;

/**
 * Reads the Android Gradle plugin version from the module's androidComponents extension and
 * rejects unsupported versions.
 */
public class AgpVersionConverter {

    public AgpVersion determineAndroidPluginVersion(Project project) {
        LegacyAgpVersionVerifier.verifyLegacyAgpVersion();
        AndroidComponentsExtension<?, ?, ?> androidComponents =
                project.getExtensions().getByType(AndroidComponentsExtension.class);
        AgpVersionVerifier.verifyAgpVersion(androidComponents.getPluginVersion());
        return new AgpVersion(androidComponents.getPluginVersion());
    }
}
