/*
 * Registers an afterResolve hook on the named configuration that walks every resolved component. A
 * component matching the agent's group and name must carry the plugin's version. When Compose
 * verification is enabled, each component is also handed to a ComposeArtifactVerifier. Failures
 * throw GradleException when the configuration is resolved, not when the hook is registered.
 */
package com.dynatrace.tools.android.dependencies;

import com.dynatrace.tools.android.DependencyProducer;
import com.dynatrace.tools.android.DynatraceGradleProperties;
import com.dynatrace.tools.android.Version;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.result.ResolvedComponentResult;

/**
 * Checks the resolved runtime class path of an instrumented variant: the agent must have the
 * plugin's version, and the Compose artifacts a supported one (unless the property
 * dynatrace.enableComposeVersionVerification is false).
 */
public class DependencyVerifier {

    private final Project project;

    public DependencyVerifier(Project project) {
        this.project = project;
    }

    public void configureAgentArtifactVerification(String configName) {
        // The property is read once, at registration, not at resolution time.
        boolean verifyCompose = new DynatraceGradleProperties.PropertyFactory().fromProject(project)
                .build().isComposeVersionVerificationEnabled();
        // Because matching is combined with configureEach, a configuration with that name that is
        // created later is also covered. If no configuration has that name, nothing is checked.
        project.getConfigurations().matching(config -> config.getName().equals(configName))
                .configureEach(config -> config.getIncoming().afterResolve(dependencies -> {
                    // One verifier per resolution receives all of that resolution's components.
                    ComposeArtifactVerifier composeVerifier = new ComposeArtifactVerifier();
                    for (ResolvedComponentResult component :
                            dependencies.getResolutionResult().getAllComponents()) {
                        verifyAgent(component);
                        if (verifyCompose) {
                            composeVerifier.accept(component);
                        }
                    }
                }));
    }

    private static void verifyAgent(ResolvedComponentResult component) {
        ModuleVersionIdentifier mvi = component.getModuleVersion();
        // The agent coordinate is matched by its "group:name:" prefix, e.g. group g and name a
        // match "g:a:1.0". Components without a module version are skipped.
        if (mvi != null
                && DependencyProducer.mobileAgent().startsWith(mvi.getGroup() + ":" + mvi.getName() + ":")
                && !Version.getVersion().equals(mvi.getVersion())) {
            throw new GradleException("The Dynatrace agent version " + mvi.getVersion()
                    + " does not match the version " + Version.getVersion()
                    + " of the Dynatrace Android Gradle plugin");
        }
    }
}
