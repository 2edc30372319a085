/*
 * Serves as the entry point that Gradle applies per module. It first checks the environment and
 * only then wires the instrumentation in. The checks run in order: the Gradle version, then that
 * this module already carries the Android application or dynamic-feature plugin, then that no
 * older plugin is on the build script class path, and finally that the root project does not use
 * the project-wide variant. Only after all checks pass does it create the extension and apply
 * InstrumentationPlugin.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

public class DynatraceModulePlugin implements Plugin<Project> {

    private final Instantiator instantiator;

    /**
     * Gradle supplies the Instantiator, which is passed on to createExtension.
     */
    @Inject
    public DynatraceModulePlugin(Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    @Override
    public void apply(Project project) {

        Utils.verifyGradleVersion();

        // hasPlugin only sees plugins applied so far, so the Android plugin must be applied before
        // this one in the build script, or the check below fails.
        final boolean isApplicationModule =
                project.getPlugins().hasPlugin("com.android.application");

        if (!isApplicationModule && !project.getPlugins().hasPlugin("com.android.dynamic-feature")) {
            throw new GradleException(
                    "The Dynatrace Android Gradle Plugin can only be applied to Android application"
                            + " or dynamic-feature modules");
        }

        if (Utils.isOldPluginApplied()) {
            throw new GradleException(
                    "Your build script classpath also contains an older version of the Dynatrace"
                            + " Android Gradle plugin. You must remove the old version from your"
                            + " build script classpath.");
        }

        // The other plugin ID is looked up on the root project only, so the conflict is detected
        // when that plugin sits at the root and not when it is applied elsewhere.
        if (project.getRootProject().getPlugins().hasPlugin("com.dynatrace.instrumentation")) {
            throw new GradleException(
                    "It is not possible to use both Dynatrace plugins ('com.dynatrace.instrumentation' and"
                            + " 'com.dynatrace.instrumentation.module') for the same module.");
        }

        // The extension is registered first, so it already exists when InstrumentationPlugin is
        // applied on the next line.
        DynatracePlugin.createExtension(project, instantiator);

        project.apply(action -> action.plugin(InstrumentationPlugin.class));
    }
}
