/*
 * Declares callbacks for screen-level changes: fragments, dialogs, the display, resolution,
 * keyboard and the navigation drawer. Each takes a Date, the view's metadata, a plain Boolean
 * masked flag and a nullable bitmap. Five of these callbacks default the bitmap to null.
 * onDisplay, onResolutionChange and onKeyboardChange have no default, so their callers must pass a
 * bitmap or an explicit null.
 */
package com.dynatrace.android.sessionreplay.tracking.observer

import android.graphics.Bitmap
import com.dynatrace.android.sessionreplay.tracking.model.FragmentMetadata
import com.dynatrace.android.sessionreplay.tracking.model.KeyboardMetadata
import com.dynatrace.android.sessionreplay.tracking.model.ResolutionMetadata
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import java.util.Date

interface ScreenObserver {

    /**
     * Kotlin does not let overriding implementations redeclare default values, so the null bitmap
     * default declared here applies to every call made through this interface.
     */
    fun onFragmentShown(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        fragmentMetadata: FragmentMetadata,
        bitmap: Bitmap? = null,
    )

    fun onDialogShown(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        bitmap: Bitmap? = null,
    )

    fun onDialogHidden(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        bitmap: Bitmap? = null,
    )

    fun onDisplay(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        bitmap: Bitmap?,
    )

    fun onResolutionChange(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        resolutionMetadata: ResolutionMetadata,
        bitmap: Bitmap?,
    )

    fun onKeyboardChange(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        keyboardMetadata: KeyboardMetadata,
        bitmap: Bitmap?,
    )

    fun onNavigationDrawerOpened(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        bitmap: Bitmap? = null,
    )

    fun onNavigationDrawerClosed(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        bitmap: Bitmap? = null,
    )
}
