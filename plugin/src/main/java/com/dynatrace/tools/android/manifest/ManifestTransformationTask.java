/*
 * Gradle task that reads the merged manifest as UTF-8 text, passes it through a new
 * ManifestInstrumentor and writes the returned text, again as UTF-8, to the output file. The two
 * file properties are what Gradle tracks, so the action reruns when the manifest's contents change
 * or the output is gone.
 */
package com.dynatrace.tools.android.manifest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;

/**
 * Writes the merged manifest with the agent's application class (see ManifestInstrumentor).
 */
public abstract class ManifestTransformationTask extends DefaultTask {

    /**
     * PathSensitivity.NONE makes only the file's contents count for up-to-date checks, not where
     * it lives.
     */
    @InputFile
    @PathSensitive(PathSensitivity.NONE)
    public abstract RegularFileProperty getInputManifest();

    @OutputFile
    public abstract RegularFileProperty getInstrumentedManifest();

    @TaskAction
    public void instrumentManifest() throws IOException {
        String manifest = new String(
                Files.readAllBytes(getInputManifest().get().getAsFile().toPath()), StandardCharsets.UTF_8);
        Files.write(getInstrumentedManifest().get().getAsFile().toPath(),
                new ManifestInstrumentor().instrumentManifest(manifest).getBytes(StandardCharsets.UTF_8));
    }
}
