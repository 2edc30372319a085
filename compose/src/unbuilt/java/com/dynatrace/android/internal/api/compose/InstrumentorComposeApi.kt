/*
 * Gives instrumented code one static entry point for Compose window, layout, navigation and
 * measure events, and passes each call on. Window, navigation and measure events go to one display
 * event handler, and layout attach and detach go to the masking layout holder. The handler and the
 * public getter share one view holder wrapper. Initialising the object registers the holder's
 * masking area provider with the tracking configuration, so it is set before any forwarded call
 * runs.
 */
package com.dynatrace.android.internal.api.compose

import android.view.View
import androidx.compose.ui.layout.LayoutInfo
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.handler.DisplayEventHandler
import com.dynatrace.android.internal.api.compose.model.ComposeMaskingLayoutHolder
import com.dynatrace.android.internal.api.compose.model.ComposeViewHolderWrapper
import com.dynatrace.android.internal.api.compose.model.ViewHolder
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlin.jvm.JvmStatic

object InstrumentorComposeApi {
    private val composeMaskingLayoutHolder = ComposeMaskingLayoutHolder()
    private val composeViewHolderWrapper = ComposeViewHolderWrapper()
    /**
     * The handler gets the same wrapper that composeViewHolder reads, so the getter returns the
     * holder the handler tracks.
     */
    private val displayEventHandler = DisplayEventHandler(composeViewHolderWrapper)

    init {
        TrackingManager.configurationApi.setComposeMaskingAreasProvider(
            composeMaskingLayoutHolder.maskingLayoutProvider
        )
    }

    val composeViewHolder: ViewHolder?
        get() = composeViewHolderWrapper.last

    @JvmStatic
    fun onAttachedToWindow(
        view: View,
        layoutInfo: LayoutInfo,
    ) = displayEventHandler.onAttachedToWindow(view, layoutInfo)

    @JvmStatic
    fun onDetachedFromWindow(
        view: View,
    ) = displayEventHandler.onDetachedFromWindow(view)

    @JvmStatic
    fun onAttach(
        layoutInfo: LayoutInfo,
    ) = composeMaskingLayoutHolder.onAttach(layoutInfo)

    @JvmStatic
    fun onDetach(
        layoutInfo: LayoutInfo,
    ) = composeMaskingLayoutHolder.onDetach(layoutInfo)

    @JvmStatic
    fun onNavControllerNavigate(
        navDestination: NavDestination,
    ) = displayEventHandler.onNavControllerNavigate(navDestination)

    @JvmStatic
    fun onNavControllerPopBackStack(
        navBackStackEntry: NavBackStackEntry,
    ) = displayEventHandler.onNavControllerPopBackStack(navBackStackEntry)

    @JvmStatic
    fun onRequestMeasure(
        layoutInfo: LayoutInfo,
        isLayoutScrollable: Boolean,
        isScrolling: Boolean,
    ) = displayEventHandler.onRequestMeasure(layoutInfo, isLayoutScrollable, isScrolling)
}
