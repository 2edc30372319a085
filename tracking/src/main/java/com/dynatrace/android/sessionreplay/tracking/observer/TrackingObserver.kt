/*
 * Combines the input, lifecycle, gesture, screen and navigation observer interfaces into one type.
 * It adds callbacks for table reloads, custom events, scrolls, web view loads, session start,
 * generic named events and compound-button state changes. A concrete implementer must override
 * every bodiless callback it inherits, which includes all of the input, lifecycle, gesture and
 * screen ones, as well as these. Most of the added callbacks take a Boolean masked flag and
 * default the bitmap to null.
 */
package com.dynatrace.android.sessionreplay.tracking.observer

import android.graphics.Bitmap
import com.dynatrace.android.sessionreplay.tracking.model.CompoundButtonMetadata
import com.dynatrace.android.sessionreplay.tracking.model.CustomMetadata
import com.dynatrace.android.sessionreplay.tracking.model.MaskedState
import com.dynatrace.android.sessionreplay.tracking.model.ScrollMetadata
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import com.dynatrace.android.sessionreplay.tracking.model.WebViewMetadata
import java.util.Date

interface TrackingObserver : InputObserver,
    LifecycleObserver,
    GestureObserver,
    ScreenObserver,
    NavigationObserver {

    fun onTableReload(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        bitmap: Bitmap? = null,
    )

    fun onCustom(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        customMetadata: CustomMetadata,
        bitmap: Bitmap? = null,
    )

    fun onScroll(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        scrollMetadata: ScrollMetadata,
        bitmap: Bitmap? = null,
    )

    fun onWebViewLoad(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        webViewMetadata: WebViewMetadata,
        bitmap: Bitmap? = null,
    )

    /**
     * Unlike the other callbacks, this one takes no view metadata and no masking flag, only the
     * time and an optional bitmap.
     */
    fun onStartSessionEvent(
        time: Date,
        bitmap: Bitmap? = null,
    )

    fun onGenericEvent(
        time: Date,
        name: String,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        bitmap: Bitmap? = null,
    )

    /**
     * Follows onKeystroke and onInputEnd: it takes a MaskedState instead of a Boolean, and its
     * bitmap has no default, so callers must pass it explicitly.
     */
    fun onCompoundStateChanged(
        time: Date,
        viewMetadata: ViewMetadata,
        maskedState: MaskedState,
        compoundButtonMetadata: CompoundButtonMetadata,
        bitmap: Bitmap?,
    )
}
