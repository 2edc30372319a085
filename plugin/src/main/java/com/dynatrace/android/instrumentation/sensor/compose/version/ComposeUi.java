/*
 * Detects the Compose UI release through marker classes and maps it to the matching internal API
 * package and instrumentor class. getVersion probes markers from the highest release to the lowest
 * and falls back to V1_4. getVersionPackage and getInstrumentorApi each rerun that probe and pass
 * the result to the ComposeUiVersion mapping, so every call resolves the markers again instead of
 * reusing a stored version. Like the other detectors, getVersion assumes isPresent was checked,
 * since an absent library also reads as V1_4.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

public abstract class ComposeUi {

    private static final String PRESENCE_MARKER = "androidx.compose.ui.platform.AbstractComposeView";
    private static final String EMPTY_SEMANTICS_MODIFIER_1_5 = "androidx.compose.ui.semantics.EmptySemanticsModifier";
    private static final String RESOURCE_RESOLUTION_EXCEPTION_1_6 =
            "androidx.compose.ui.res.ResourceResolutionException";
    private static final String APPROACH_LAYOUT_MODIFIER_1_7 =
            "androidx.compose.ui.layout.ApproachLayoutModifierNode";
    private static final String LAYOUT_INFO_ANDROID_1_8 =
            "androidx.compose.ui.layout.LayoutInfo_androidKt";
    private static final String SHADOW_1_9 = "androidx.compose.ui.graphics.shadow.Shadow";
    private static final String INTERPOLATABLE_1_10 = "androidx.compose.ui.graphics.Interpolatable";
    private static final String ANDROID_COMPOSE_UI_FLAGS_1_11 = "androidx.compose.ui.AndroidComposeUiFlags";
    private static final String AUTOFILL_API_35_HELPER_1_12 = "androidx.compose.ui.autofill.AutofillApi35Helper";

    public static boolean isPresent(ClassResolver classResolver) {
        ClassInfo abstractComposeView = classResolver.resolveClass(PRESENCE_MARKER);
        return abstractComposeView.isComplete();
    }

    /**
     * The first complete marker decides: with both the Shadow and Interpolatable classes
     * resolving, the result is V1_10. A new marker placed below an older one would never be
     * reached while the older marker also resolves.
     */
    public static ComposeUiVersion getVersion(ClassResolver classResolver) {
        if (classResolver.resolveClass(AUTOFILL_API_35_HELPER_1_12).isComplete()) {
            return ComposeUiVersion.V1_12;
        }
        if (classResolver.resolveClass(ANDROID_COMPOSE_UI_FLAGS_1_11).isComplete()) {
            return ComposeUiVersion.V1_11;
        }
        if (classResolver.resolveClass(INTERPOLATABLE_1_10).isComplete()) {
            return ComposeUiVersion.V1_10;
        }
        if (classResolver.resolveClass(SHADOW_1_9).isComplete()) {
            return ComposeUiVersion.V1_9;
        }
        if (classResolver.resolveClass(LAYOUT_INFO_ANDROID_1_8).isComplete()) {
            return ComposeUiVersion.V1_8;
        }
        if (classResolver.resolveClass(APPROACH_LAYOUT_MODIFIER_1_7).isComplete()) {
            return ComposeUiVersion.V1_7;
        }
        if (classResolver.resolveClass(RESOURCE_RESOLUTION_EXCEPTION_1_6).isComplete()) {
            return ComposeUiVersion.V1_6;
        }
        if (classResolver.resolveClass(EMPTY_SEMANTICS_MODIFIER_1_5).isComplete()) {
            return ComposeUiVersion.V1_5;
        }
        return ComposeUiVersion.V1_4;
    }

    /**
     * Returns the slash-separated internal form, for example compose17 for any release from 1.7
     * up.
     */
    public static String getVersionPackage(ClassResolver classResolver) {
        return ComposeUiVersion.getVersionPackage(getVersion(classResolver));
    }

    /**
     * Dotted class name of the instrumentor for the detected release, for example the compose15
     * class for V1_5 or V1_6.
     */
    public static String getInstrumentorApi(ClassResolver classResolver) {
        return ComposeUiVersion.getInstrumentorApi(getVersion(classResolver));
    }
}
