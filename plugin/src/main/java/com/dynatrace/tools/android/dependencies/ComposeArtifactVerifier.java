/*
 * Checks each resolved dependency and fails the build with a GradleException when one of three
 * Jetpack Compose artifacts has an unsupported version. accept builds a "group:name" key for each
 * component and passes matching artifacts to verify. verify parses the version with a regex,
 * rejects any qualifier, and accepts only major 1 with minor 4 through 12. Components without
 * module version data and all other artifacts pass silently.
 */
package com.dynatrace.tools.android.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.GradleException;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a simple consumer used to verify supported Compose artifact versions
 */
public class ComposeArtifactVerifier implements Consumer<ResolvedComponentResult> {

    /**
     * Logs under the fixed name "ComposeArtifactVerifier" rather than the class object; only the
     * success message in verify uses it.
     */
    private static final Logger logger = LoggerFactory.getLogger("ComposeArtifactVerifier");

    /**
     * Appended to every error except the too-new case, naming the two DSL flags that turn Compose
     * instrumentation off; the second one is SessionReplayOptions.composeEnabled.
     */
    private static final String DISABLE_COMPOSE_HINT = "- userActions.composeEnabled = false\n" +
            "- sessionReplay.composeEnabled = false\n\n" +
            "Example:\n" +
            "dynatrace {\n" +
            "  configurations {\n" +
            "    sampleConfig {\n" +
            "      userActions { composeEnabled false }\n" +
            "      sessionReplay { composeEnabled false }\n" +
            "    }\n" +
            "  }\n" +
            "}";

    /**
     * Supported window is major 1 with minor 4 through 12 inclusive; 0.x is rejected as too old
     * and 2.x or later as too new. Patch is never compared, so 1.4.0 and 1.12.9 both pass.
     */
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_LOWER_BORDER = 4;
    private static final int MINOR_UPPER_BORDER = 12;

    /**
     * Matched by exact "group:name" equality, so Compose artifacts outside these three, such as
     * runtime, are never checked.
     */
    private final List<String> artifacts = new ArrayList<>();

    public ComposeArtifactVerifier() {
        artifacts.add("androidx.compose.foundation:foundation");
        artifacts.add("androidx.compose.ui:ui");
        artifacts.add("androidx.compose.material:material");
    }

    @Override
    public void accept(ResolvedComponentResult resolvedComponentResult) {
        // Null for components without module coordinates; those are skipped rather than failing
        // the build.
        ModuleVersionIdentifier mvi = resolvedComponentResult.getModuleVersion();
        if (mvi == null) return;

        String group = mvi.getGroup();
        String name = mvi.getName();
        String version = mvi.getVersion();
        // E.g. group "androidx.compose.ui" and name "ui" give "androidx.compose.ui:ui", which is
        // in the list.
        String artifact = group + ":" + name;

        if (artifacts.contains(artifact)) {
            verify(artifact, version);
        }
    }

    private void verify(String artifact, String version) {
        // Needs exactly three dot-separated numbers with an optional single alphanumeric qualifier
        // after a hyphen; "1.5" or "1.5.0-alpha.1" fail the whole-string match and land in the
        // unknown-version error.
        final Pattern VERSION_REGEX = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([a-zA-Z0-9]+))?");
        Matcher m = VERSION_REGEX.matcher(version);

        if (!m.matches()) {
            throw new GradleException(
                    "Dynatrace Android Gradle plugin detected an unknown version '"
                            + version +
                            "' of artifact '" +
                            artifact +
                            "'.\nPlease reach out to the Dynatrace support team and " +
                            "temporarily deactivate Jetpack Compose instrumentation in the " +
                            "Dynatrace configuration by disabling both of these flags:\n" +
                            DISABLE_COMPOSE_HINT
            );
        }

        // a qualifier such as "-alpha01" marks a non-stable version
        String qualifier = m.group(4);
        if (qualifier != null) {
            throw new GradleException(
                    "Version '"
                            + version +
                            "' of artifact '" +
                            artifact +
                            "' is not supported. Dynatrace Android Gradle plugin only supports" +
                            " the instrumentation of stable versions.\n" +
                            "You can either switch to a stable version or deactivate Jetpack " +
                            "Compose instrumentation in the Dynatrace configuration by disabling " +
                            "both of these flags:\n" +
                            DISABLE_COMPOSE_HINT
            );
        }

        // Example: "1.5.3" gives major 1 and minor 5, which is neither below 4 nor above 12, so it
        // is confirmed; "1.3.2" fails the lower check and "1.13.0" the upper one.
        try {
            // \d+ accepts digit runs of any length, so a group beyond the int range throws
            // NumberFormatException here, which is caught below.
            int major = Integer.parseInt(m.group(1));
            int minorInt = Integer.parseInt(m.group(2));

            // less than 1.4.0 unsupported
            if ((major == MAJOR_VERSION && minorInt < MINOR_LOWER_BORDER) || major < MAJOR_VERSION) {
                // The lower check runs first, so 0.x versions report the minimum version rather
                // than asking for a newer plugin.
                throw new GradleException(
                        "Version '"
                                + version +
                                "' of artifact '" +
                                artifact +
                                "' is not supported. " +
                                "We recommend updating Jetpack Compose to the latest stable version. " +
                                "If this is not possible for you, the minimum supported version is " +
                                MAJOR_VERSION +
                                "." +
                                MINOR_LOWER_BORDER +
                                ".0.\nYou can also deactivate Jetpack Compose instrumentation in the Dynatrace configuration by disabling both of these flags:\n" +
                                DISABLE_COMPOSE_HINT
                );
            }

            // more than latest supported minor unsupported
            if ((major == MAJOR_VERSION && minorInt > MINOR_UPPER_BORDER) || major > MAJOR_VERSION) {
                // Reached for major above 1 or minor above 12; this message leaves out the disable
                // hint and points to a newer plugin instead.
                throw new GradleException(
                        "Version '"
                                + version +
                                "' of artifact '" +
                                artifact +
                                "' is not supported. " +
                                "Please use the latest version of the Dynatrace Android Gradle plugin."
                );
            }

            logger.debug(artifact + " version " + version + " confirmed");

        } catch (NumberFormatException e) {
            // Turns an overflowing major or minor number into the same kind of build failure as an
            // unmatched version.
            throw new GradleException(
                    "Dynatrace Android Gradle plugin is unable to parse the version '"
                            + version +
                            "' of artifact '" +
                            artifact +
                            "'. Please reach out to the Dynatrace support team and " +
                            "temporarily deactivate Jetpack Compose instrumentation in the " +
                            "Dynatrace configuration by disabling both of these flags:\n" +
                            DISABLE_COMPOSE_HINT
            );
        }
    }
}
