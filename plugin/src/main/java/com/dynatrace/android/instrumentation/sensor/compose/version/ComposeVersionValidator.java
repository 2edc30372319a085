/*
 * Throws when the Compose UI, Foundation and Material libraries seen through a ClassResolver
 * report different releases. validate detects a library's release only if its presence marker
 * resolves and leaves absent ones null. hasMismatch compares the releases by enum constant name,
 * so V1_9 in one enum matches V1_9 in another. The only tolerated difference is Material at its
 * highest known release alongside a release that has no Material counterpart.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

import com.dynatrace.android.instrumentation.ClassResolver;

public abstract class ComposeVersionValidator {
    /**
     * Built from enum names so they follow the constants; as declared, they are V1_11 and V1_12.
     */
    private static final String MATERIAL_MAX_KNOWN_VERSION = ComposeMaterialVersion.V1_11.name();
    private static final String FIRST_VERSION_WITHOUT_MATERIAL_SENTINEL =
            ComposeUiVersion.V1_12.name();

    static final String UNSUPPORTED_COMBINATION_MESSAGE =
            "Incompatible Jetpack Compose versions detected for auto-instrumentation."
                    + " Detected versions: compose.ui=%s, compose.foundation=%s, compose.material=%s"
                    + " Dynatrace supports auto-instrumentation only when all Jetpack Compose libraries"
                    + " use the same version. Align your Compose artifact versions and rerun the build."
                    + " Alternatively, disable this build check by adding the property"
                    + " dynatrace.ignoreComposeGroupVersionMismatch=true to gradle.properties.";

    public static void validate(ClassResolver classResolver) {

        // A library that is not present stays null and every comparison skips it, so an app with
        // UI alone never fails.
        ComposeUiVersion ui = ComposeUi.isPresent(classResolver) ? ComposeUi.getVersion(classResolver) : null;
        ComposeFoundationVersion foundation =
                ComposeFoundation.isPresent(classResolver)
                        ? ComposeFoundation.getVersion(classResolver)
                        : null;
        ComposeMaterialVersion material =
                ComposeMaterial.isPresent(classResolver)
                        ? ComposeMaterial.getVersion(classResolver)
                        : null;

        if (hasMismatch(ui, foundation, material)) {
            // Absent libraries print as n/a, and present ones print by enum name, for example
            // V1_10.
            throw new IllegalStateException(
                    String.format(
                            UNSUPPORTED_COMBINATION_MESSAGE,
                            ui != null ? ui : "n/a",
                            foundation != null ? foundation : "n/a",
                            material != null ? material : "n/a"));
        }
    }

    /**
     * Only pairs where both sides are non-null are checked. UI V1_12, Foundation V1_12 and
     * Material V1_11 pass, because both Material pairs hit the known gap. UI V1_11 with Material
     * V1_10 returns true. UI V1_12 with Foundation V1_11 returns true, since the UI and Foundation
     * pair has no gap.
     */
    static boolean hasMismatch(
            ComposeUiVersion ui, ComposeFoundationVersion foundation, ComposeMaterialVersion material) {

        String u = ui != null ? ui.name() : null;
        String f = foundation != null ? foundation.name() : null;
        String m = material != null ? material.name() : null;

        if (u != null && f != null && !u.equals(f)) {
            return true;
        }
        if (u != null && m != null && !u.equals(m) && !isKnownMaterialGap(m, u)) {
            return true;
        }
        if (f != null && m != null && !f.equals(m) && !isKnownMaterialGap(m, f)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the material version equals the highest known material version and
     * the other version equals the first version without a matching material version.
     * Keeps the gap narrow: any (material, other) pair outside of that exact edge is still reported
     * as a mismatch.
     */
    private static boolean isKnownMaterialGap(String material, String other) {
        return MATERIAL_MAX_KNOWN_VERSION.equals(material)
                && FIRST_VERSION_WITHOUT_MATERIAL_SENTINEL.equals(other);
    }
}
