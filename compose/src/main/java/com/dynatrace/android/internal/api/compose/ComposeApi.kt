/*
 * Declares the window, layout-node, navigation, popup and measure callbacks that instrumented
 * Compose code reports, plus one query for the current Compose view holder; each implementation
 * chooses whether to record them.
 */
package com.dynatrace.android.internal.api.compose

import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.layout.LayoutInfo
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.model.ViewHolder

/**
 * Receives Compose layout and navigation callbacks. InstrumentorComposeApi forwards to one
 * implementation of this and swaps it whenever the Compose-enabled setting changes.
 */
interface ComposeApi {
    fun onAttachedToWindow(androidComposeView: View, layoutInfo: LayoutInfo)
    fun onDetachedFromWindow(androidComposeView: View)

    /**
     * Concerns a single layout node, not the whole Compose view, and takes its arguments in the
     * reverse order of onAttachedToWindow.
     */
    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View)
    fun onDetach(layoutInfo: LayoutInfo)

    fun onAddAndroidView(view: View, layoutInfo: LayoutInfo)

    fun onNavControllerNavigate(navDestination: NavDestination)
    fun onNavControllerPopBackStack(navBackStackEntry: NavBackStackEntry)

    fun onComposePopupShow(popupView: View)
    fun onComposePopupDismiss(popupView: View)
    fun onComposePopupTouchEvent(popupView: View, motionEvent: MotionEvent)

    fun onRequestMeasure(layoutInfo: LayoutInfo, isLayoutScrollable: Boolean)

    fun getComposeViewHolder(): ViewHolder?
}
