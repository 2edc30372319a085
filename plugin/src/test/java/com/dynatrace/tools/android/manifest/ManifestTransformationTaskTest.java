/*
 * Runs the manifest task's action directly on a one-element manifest, without a Gradle build, and
 * compares the written file as exact text.
 */
package com.dynatrace.tools.android.manifest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestTransformationTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rewritesApplicationClass() throws Exception {
        Project project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build();
        File in = tmp.newFile("AndroidManifest.xml");
        // The output directory is created beforehand, so the test does not depend on the task
        // creating it.
        File out = new File(tmp.getRoot(), "out/AndroidManifest.xml");
        out.getParentFile().mkdirs();
        Files.write(in.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                + "<application android:label=\"x\" android:name=\"android.app.Application\"/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        // get() realizes the registered task so that its input and output properties can be set.
        ManifestTransformationTask task = project.getTasks()
                .register("instrumentDebugManifestWithDynatrace", ManifestTransformationTask.class).get();
        task.getInputManifest().set(in);
        task.getInstrumentedManifest().set(out);

        // Calls the action method directly, without Gradle's task execution.
        task.instrumentManifest();

        // Only the value of android:name changes. The namespace declaration, android:label and the
        // self-closing application element stay exactly as they were.
        assertEquals("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                        + "<application android:label=\"x\" android:name=\"com.dynatrace.android.app.Application\"/>"
                        + "</manifest>",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
