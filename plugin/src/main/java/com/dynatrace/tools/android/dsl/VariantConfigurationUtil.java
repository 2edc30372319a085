package com.dynatrace.tools.android.dsl;

import java.util.Optional;
import java.util.regex.Pattern;

public final class VariantConfigurationUtil {

    private VariantConfigurationUtil() {
    }

    /**
     * The first configuration (by name) whose variantFilter is found in the variant name, ignoring
     * case; empty when none matches.
     */
    public static Optional<VariantConfiguration> determineVariantConfiguration(
            DynatraceExtension extension, String variantName) {
        return extension.getConfigurations().stream()
                .filter(config -> Pattern.compile(config.getVariantFilter(), Pattern.CASE_INSENSITIVE)
                        .matcher(variantName).find())
                .findFirst();
    }
}
