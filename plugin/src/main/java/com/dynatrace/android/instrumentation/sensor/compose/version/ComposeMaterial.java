/*
 * Detects whether Compose Material is present and which release it is, probing marker classes
 * through a ClassResolver like the other Compose detectors. Two pairs of releases share a marker
 * and are split by a nested test. For 1.9 and 1.10, the test is whether an extra class resolves.
 * For 1.6 and 1.7, it is the interface list of a compiled lambda class. The highest release
 * reported is V1_11, one below the newest UI and Foundation releases.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

public abstract class ComposeMaterial {

    private static final String PRESENCE_MARKER = "androidx.compose.material.MaterialTheme";
    private static final String TOP_APPBAR_1_9 = "androidx.compose.material.AppBarKt$TopAppBar$1";
    private static final String LAYOUT_UTIL_KT = "androidx.compose.material.internal.LayoutUtilKt";
    private static final String JVM_ANDROID_1_11 =
            "androidx.compose.material.internal.System_jvmAndAndroidKt";
    private static final String WINDOW_BOUNDS_CALCULATOR_1_8 = "androidx.compose.material.WindowBoundsCalculator";
    private static final String ANCHORED_DRAGGABLE_DEFAULTS_1_5 =
            "androidx.compose.material.AnchoredDraggableDefaults";
    private static final String ANCHORED_DRAG_FINISHED_SIGNAL =
            "androidx.compose.material.AnchoredDragFinishedSignal";
    private static final String BOTTOM_DRAWER = "androidx.compose.material.DrawerKt$BottomDrawer$2";
    private static final String FUNCTION_2 = "kotlin.jvm.functions.Function2";

    public static boolean isPresent(ClassResolver classResolver) {
        ClassInfo materialTheme = classResolver.resolveClass(PRESENCE_MARKER);
        return materialTheme.isComplete();
    }

    public static ComposeMaterialVersion getVersion(ClassResolver classResolver) {
        if (classResolver.resolveClass(JVM_ANDROID_1_11).isComplete()) {
            return ComposeMaterialVersion.V1_11;
        }
        // LayoutUtilKt resolving means 1.9 or 1.10: the TopAppBar lambda class still resolving
        // picks V1_9, and its absence picks V1_10. The V1_11 check must stay above this one.
        if (classResolver.resolveClass(LAYOUT_UTIL_KT).isComplete()) {
            if (classResolver.resolveClass(TOP_APPBAR_1_9).isComplete()) {
                return ComposeMaterialVersion.V1_9;
            } else {
                return ComposeMaterialVersion.V1_10;
            }
        }
        if (classResolver.resolveClass(WINDOW_BOUNDS_CALCULATOR_1_8).isComplete()) {
            return ComposeMaterialVersion.V1_8;
        }
        if (classResolver.resolveClass(ANCHORED_DRAG_FINISHED_SIGNAL).isComplete()) {
            return getBottomDrawerVersion(classResolver);
        }
        if (classResolver.resolveClass(ANCHORED_DRAGGABLE_DEFAULTS_1_5).isComplete()) {
            return ComposeMaterialVersion.V1_5;
        }
        return ComposeMaterialVersion.V1_4;
    }

    /**
     * Both classes must resolve before the interface list is read. V1_7 is returned only when the
     * BottomDrawer lambda lists Function2 under the exact name the resolver reports for it. Every
     * other case gives V1_6, including either class failing to resolve.
     */
    private static ComposeMaterialVersion getBottomDrawerVersion(ClassResolver classResolver) {
        ClassInfo bottomDrawer = classResolver.resolveClass(BOTTOM_DRAWER);
        ClassInfo function2 = classResolver.resolveClass(FUNCTION_2);

        if (bottomDrawer.isComplete()
                && function2.isComplete()
                && bottomDrawer.getInterfaces().contains(function2.getName())) {
            return ComposeMaterialVersion.V1_7;
        }
        return ComposeMaterialVersion.V1_6;
    }

    /**
     * Slash-separated internal API package for the detected material release: compose14 for 1.4,
     * compose15 for 1.5 and 1.6, compose17 from 1.7 on.
     */
    public static String getVersionPackage(ClassResolver classResolver) {
        ComposeMaterialVersion version = getVersion(classResolver);
        if (version == ComposeMaterialVersion.V1_4) {
            return "com/dynatrace/android/internal/api/compose14";
        }
        if (version == ComposeMaterialVersion.V1_5 || version == ComposeMaterialVersion.V1_6) {
            return "com/dynatrace/android/internal/api/compose15";
        }
        return "com/dynatrace/android/internal/api/compose17";
    }
}
