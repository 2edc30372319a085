/*
 * Gradle task that logs one lifecycle line per variant, naming the configuration that instruments
 * it or saying it is not instrumented. Callers fill the mutable map from getVariantMapping before
 * the action runs.
 */
package com.dynatrace.tools.android;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

/**
 * Prints, for each variant, the name of the variant configuration that instruments it.
 */
public abstract class PrintVariantAffiliationTask extends DefaultTask {

    /**
     * The TreeMap prints the variants sorted by name.
     */
    private final Map<String, Optional<String>> variantMapping = new TreeMap<>();

    @Internal
    public Map<String, Optional<String>> getVariantMapping() {
        return variantMapping;
    }

    @TaskAction
    public void printVariantAffiliation() {
        variantMapping.forEach((variant, configuration) -> getLogger().lifecycle(
                "Variant '" + variant + "' " + configuration
                        .map(name -> "will use configuration '" + name + "'")
                        .orElse("is not instrumented")));
    }
}
