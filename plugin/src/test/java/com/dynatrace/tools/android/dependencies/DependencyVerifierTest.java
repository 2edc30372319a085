/*
 * Each resolve call creates a new local Maven repository and a new project, and publishes a
 * pom-only module for every coordinate. It adds them to debugRuntimeClasspath and lets
 * DependencyVerifier hook into that configuration. It then forces resolution and returns the
 * failure text, or "" when the verifier accepts the dependencies.
 */
package com.dynatrace.tools.android.dependencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dynatrace.tools.android.Version;

import java.io.File;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Resolves a variant's runtime class path from a local repository and checks what the verifier
 * lets through.
 */
public class DependencyVerifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void publish(File repo, String group, String name, String version) throws Exception {
        // Uses the standard Maven layout, for example androidx/compose/ui/ui/1.7.5 for
        // androidx.compose.ui:ui:1.7.5.
        File dir = new File(repo, group.replace('.', '/') + "/" + name + "/" + version);
        dir.mkdirs();
        // The packaging is pom, so resolution needs no jar next to the descriptor.
        Files.write(new File(dir, name + "-" + version + ".pom").toPath(), ("<project><modelVersion>4.0.0</modelVersion>"
                + "<groupId>" + group + "</groupId><artifactId>" + name + "</artifactId><version>" + version
                + "</version><packaging>pom</packaging></project>").getBytes());
    }

    private String resolve(String... dependencies) throws Exception {
        File repo = tmp.newFolder();
        Project project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build();
        project.getRepositories().maven(maven -> maven.setUrl(repo.toURI()));
        project.getConfigurations().create("debugRuntimeClasspath");
        for (String dependency : dependencies) {
            // Each dependency must have the form group:name:version, giving exactly three parts.
            String[] gav = dependency.split(":");
            publish(repo, gav[0], gav[1], gav[2]);
            project.getDependencies().add("debugRuntimeClasspath", dependency);
        }
        // The verification is hooked in before the first resolution; the resolution happens in the
        // next step.
        new DependencyVerifier(project).configureAgentArtifactVerification("debugRuntimeClasspath");
        try {
            // getAllComponents forces the full graph to resolve, and that is where a rejection is
            // thrown.
            project.getConfigurations().getByName("debugRuntimeClasspath").getIncoming()
                    .getResolutionResult().getAllComponents();
            return "";
        } catch (RuntimeException e) {
            // The message and the cause are joined because the verifier's text can sit at either
            // level.
            return String.valueOf(e.getMessage()) + e.getCause();
        }
    }

    @Test
    public void verifiesAgentAndComposeVersions() throws Exception {
        // The agent at the plugin's own Version passes, with compose ui 1.7.5 and also on its own.
        // Compose 1.3.0 is rejected, and so is agent 1.0.0.
        String agent = "com.dynatrace.agent:agent:" + Version.getVersion();
        assertEquals("", resolve(agent, "androidx.compose.ui:ui:1.7.5"));
        String failure = resolve(agent, "androidx.compose.ui:ui:1.3.0");
        assertTrue(failure, failure.contains("Version '1.3.0' of artifact 'androidx.compose.ui:ui' is not supported"));
        failure = resolve("com.dynatrace.agent:agent:1.0.0");
        assertTrue(failure, failure.contains("agent version 1.0.0 does not match"));
    }
}
