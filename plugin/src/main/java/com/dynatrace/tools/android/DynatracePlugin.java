/*
 * Entry plugin for the Gradle build. It first checks the Gradle version and rejects a build whose
 * classpath also carries an older Dynatrace plugin. It then creates the dynatrace extension on the
 * project it is applied to. For that project and all its subprojects, it applies
 * InstrumentationPlugin once the Android application or dynamic-feature plugin is present.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

/**
 * The project-wide plugin, applied to the root project: it creates the dynatrace extension there
 * and instruments every Android application or dynamic-feature module of the build.
 */
public class DynatracePlugin implements Plugin<Project> {

    public static final String EXTENSION_NAME = "dynatrace";

    private final Instantiator instantiator;

    /**
     * Gradle supplies the Instantiator through constructor injection, and apply passes it on to
     * the extension.
     */
    @Inject
    public DynatracePlugin(Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    /**
     * Public and static, so the extension can be created under the same name and with the same
     * arguments from outside apply.
     */
    public static DynatraceExtension createExtension(Project project, Instantiator instantiator) {
        return project.getExtensions()
                .create(EXTENSION_NAME, DynatraceExtension.class, project, instantiator);
    }

    @Override
    public void apply(Project project) {
        // If either check throws, neither the extension nor the module hooks below get registered.
        Utils.verifyGradleVersion();
        if (Utils.isOldPluginApplied()) {
            throw new GradleException(
                    "Your build script classpath also contains an older version of the Dynatrace"
                            + " Android Gradle plugin. You must remove the old version from your"
                            + " build script classpath.");
        }
        createExtension(project, instantiator);
        // allprojects includes this project as well. withPlugin runs its action whether the
        // Android plugin is applied before or after this point, so the order of plugins in a
        // module's script does not matter.
        project.allprojects(module -> {
            module.getPluginManager().withPlugin("com.android.application",
                    plugin -> module.getPluginManager().apply(InstrumentationPlugin.class));
            module.getPluginManager().withPlugin("com.android.dynamic-feature",
                    plugin -> module.getPluginManager().apply(InstrumentationPlugin.class));
        });
    }
}
