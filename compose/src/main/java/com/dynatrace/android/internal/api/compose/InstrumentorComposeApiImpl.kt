/*
 * Tracks Compose views. Window and layout attach and detach events feed a holder of masking
 * layouts and a wrapper of view holders, while the navigation and remeasure handlers work on that
 * same wrapper. Construction also sets up native masking from the current tracking configuration
 * and publishes the masking layout provider to the configuration API, replacing any provider set
 * by an earlier instance. Popup touches skip the holders and go straight to popup event tracking.
 */
package com.dynatrace.android.internal.api.compose

import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.layout.LayoutInfo
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.handler.DisplayByNavigationHandler
import com.dynatrace.android.internal.api.compose.handler.DisplayByRemeasureHandler
import com.dynatrace.android.internal.api.compose.model.ComposeMaskingLayoutHolder
import com.dynatrace.android.internal.api.compose.model.ComposeViewHolderWrapper
import com.dynatrace.android.internal.api.compose.model.ViewHolder
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.SecuredViewValidator

class InstrumentorComposeApiImpl : ComposeApi {
    private val composeMaskingLayoutHolder: ComposeMaskingLayoutHolder
    private val composeViewHolderWrapper: ComposeViewHolderWrapper
    private val displayByNavigationHandler: DisplayByNavigationHandler
    private val displayByRemeasureHandler: DisplayByRemeasureHandler

    init {
        composeMaskingLayoutHolder = ComposeMaskingLayoutHolder()
        composeViewHolderWrapper = ComposeViewHolderWrapper()
        // Both display handlers get this one wrapper instance, so they share the view holders this
        // class adds and removes.
        displayByNavigationHandler = DisplayByNavigationHandler(composeViewHolderWrapper)
        displayByRemeasureHandler = DisplayByRemeasureHandler(composeViewHolderWrapper)

        val configurationApi = TrackingManager.configurationApi
        val maskingLayoutProvider = composeMaskingLayoutHolder.maskingLayoutProvider
        val maskingValidator = MaskingValidator(
            configurationApi.trackingConfiguration,
            SecuredViewValidator()
        )
        maskingLayoutProvider.initNativeMasking(
            maskingValidator,
            configurationApi.trackingConfiguration
        )
        // Assigned only after initNativeMasking, so the provider is set up before the
        // configuration API exposes it; each new instance overwrites the previous provider.
        configurationApi.composeMaskingAreasProvider = maskingLayoutProvider
    }

    override fun getComposeViewHolder(): ViewHolder? {
        // Only the wrapper's last holder is exposed, as the single Compose view holder
        // InstrumentorComposeApi returns.
        return composeViewHolderWrapper.last
    }

    /**
     * Window attach reaches the view wrapper and the remeasure handler but not the masking holder,
     * which learns of layouts through onAttach and onAddAndroidView.
     */
    override fun onAttachedToWindow(androidComposeView: View, layoutInfo: LayoutInfo) {
        composeViewHolderWrapper.onAttachedToWindow(androidComposeView, layoutInfo)
        displayByRemeasureHandler.onAttachedToWindow(androidComposeView)
    }

    override fun onDetachedFromWindow(androidComposeView: View) {
        // The holders are kept per root view; the layouts per Compose view.
        composeViewHolderWrapper.onDetachedFromWindow(androidComposeView.rootView)
        displayByRemeasureHandler.onDetachedFromWindow(androidComposeView)
        // Only window detach, not onDetach, passes the Compose view itself to the masking holder.
        composeMaskingLayoutHolder.onDetachedFromWindow(androidComposeView)
    }

    /**
     * Layout attach goes to masking and remeasure tracking only; the view wrapper changes only on
     * window attach and detach.
     */
    override fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        composeMaskingLayoutHolder.onAttach(layoutInfo, androidComposeView)
        displayByRemeasureHandler.onAttach(layoutInfo, androidComposeView)
    }

    override fun onDetach(layoutInfo: LayoutInfo) {
        composeMaskingLayoutHolder.onDetach(layoutInfo)
        displayByRemeasureHandler.onDetach(layoutInfo)
    }

    /**
     * Android views embedded in Compose matter only for masking; neither display handler is told
     * of them.
     */
    override fun onAddAndroidView(view: View, layoutInfo: LayoutInfo) {
        composeMaskingLayoutHolder.onAddView(view, layoutInfo)
    }

    override fun onNavControllerNavigate(navDestination: NavDestination) {
        displayByNavigationHandler.onNavControllerNavigate(navDestination)
    }

    override fun onNavControllerPopBackStack(navBackStackEntry: NavBackStackEntry) {
        displayByNavigationHandler.onNavControllerPopBackStack(navBackStackEntry)
    }

    /**
     * A Compose popup is a window of its own: its touches reach onComposePopupTouchEvent from the
     * popup's dispatchTouchEvent, so showing and dismissing need nothing more.
     */
    override fun onComposePopupShow(popupView: View) {}

    override fun onComposePopupDismiss(popupView: View) {}

    /**
     * Touches of a Compose popup are tracked as popup events, as for platform popup windows.
     */
    override fun onComposePopupTouchEvent(popupView: View, motionEvent: MotionEvent) {
        TrackingManager.trackingApi.trackPopupEvent(motionEvent)
    }

    /**
     * isLayoutScrollable is forwarded unchanged; the remeasure handler alone decides what the
     * remeasure leads to.
     */
    override fun onRequestMeasure(layoutInfo: LayoutInfo, isLayoutScrollable: Boolean) {
        displayByRemeasureHandler.onRequestMeasure(layoutInfo, isLayoutScrollable)
    }
}
