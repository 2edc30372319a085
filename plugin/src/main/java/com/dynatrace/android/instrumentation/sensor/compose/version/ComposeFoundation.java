/*
 * Detects whether Compose Foundation is on the class path and which release it is, by asking a
 * ClassResolver for marker classes, one per release. isPresent checks a single class. getVersion
 * walks the markers from the highest release down and returns the first one whose class resolves
 * as complete. getVersion does not check presence itself, so callers need to call isPresent first;
 * otherwise an absent library is reported as V1_4.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

public abstract class ComposeFoundation {

    /**
     * Marker for the library as a whole; each constant after it is the marker that getVersion maps
     * to the release in its suffix.
     */
    private static final String PRESENCE_MARKER = "androidx.compose.foundation.lazy.LazyListState";
    private static final String PAGER_SCOPE_1_5 = "androidx.compose.foundation.pager.PagerScope";
    private static final String TEXT_FIELD_STATE_1_6 =
            "androidx.compose.foundation.text2.input.TextFieldState";
    private static final String CONTEXT_MENU_COLORS_1_7 =
            "androidx.compose.foundation.contextmenu.ContextMenuColors";
    private static final String OVERSCROLL_FACTORY_1_8 = "androidx.compose.foundation.OverscrollFactory";
    private static final String SCROLLABLE_2D_STATE_1_9 = "androidx.compose.foundation.gestures.Scrollable2DState";
    private static final String SCROLL_INDICATOR_STATE_1_10 = "androidx.compose.foundation.ScrollIndicatorState";
    private static final String GRID_1_11 = "androidx.compose.foundation.layout.GridScope";
    private static final String STYLE_PROPERTIES_1_12 = "androidx.compose.foundation.style.StylePropertiesKt";


    public static boolean isPresent(ClassResolver classResolver) {
        ClassInfo lazyListState = classResolver.resolveClass(PRESENCE_MARKER);
        return lazyListState.isComplete();
    }

    /**
     * Order matters: a release is returned only when no higher marker resolved, so with both the
     * ScrollIndicatorState and Scrollable2DState classes complete, the result is V1_10, not V1_9.
     * A marker for a new release must be checked above the current first check.
     */
    public static ComposeFoundationVersion getVersion(ClassResolver classResolver) {
        if (classResolver.resolveClass(STYLE_PROPERTIES_1_12).isComplete()) {
            return ComposeFoundationVersion.V1_12;
        }
        if (classResolver.resolveClass(GRID_1_11).isComplete()) {
            return ComposeFoundationVersion.V1_11;
        }
        if (classResolver.resolveClass(SCROLL_INDICATOR_STATE_1_10).isComplete()) {
            return ComposeFoundationVersion.V1_10;
        }
        if (classResolver.resolveClass(SCROLLABLE_2D_STATE_1_9).isComplete()) {
            return ComposeFoundationVersion.V1_9;
        }
        if (classResolver.resolveClass(OVERSCROLL_FACTORY_1_8).isComplete()) {
            return ComposeFoundationVersion.V1_8;
        }
        if (classResolver.resolveClass(CONTEXT_MENU_COLORS_1_7).isComplete()) {
            return ComposeFoundationVersion.V1_7;
        }
        if (classResolver.resolveClass(TEXT_FIELD_STATE_1_6).isComplete()) {
            return ComposeFoundationVersion.V1_6;
        }
        if (classResolver.resolveClass(PAGER_SCOPE_1_5).isComplete()) {
            return ComposeFoundationVersion.V1_5;
        }
        // Reached when none of the eight markers resolves, including when the library is absent.
        return ComposeFoundationVersion.V1_4;
    }
}
