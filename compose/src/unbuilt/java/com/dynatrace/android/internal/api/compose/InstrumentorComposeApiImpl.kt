/*
 * Routes Compose window, layout and navigation callbacks to helpers that track attached Compose
 * roots, masking layouts and screen displays. One ComposeViewHolderWrapper is shared by both
 * display handlers, so they report a display only while the wrapper has a last holder.
 * Construction wires native masking into the tracking configuration before any callback arrives.
 * Every override only forwards its arguments to one or two helpers.
 */
package com.dynatrace.android.internal.api.compose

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
    private val composeMaskingLayoutHolder = ComposeMaskingLayoutHolder()
    private val composeViewHolderWrapper = ComposeViewHolderWrapper()
    /**
     * Both handlers read this same wrapper's last holder to decide whether to report a display.
     */
    private val displayByNavigationHandler = DisplayByNavigationHandler(composeViewHolderWrapper)
    private val displayByRemeasureHandler = DisplayByRemeasureHandler(composeViewHolderWrapper)

    init {
        val apis = TrackingManager.configurationApi
        val maskingLayoutProvider = composeMaskingLayoutHolder.maskingLayoutProvider
        // Native masking is set up with a validator that applies SecuredViewValidator against the
        // tracking configuration, and this happens before the provider is registered.
        maskingLayoutProvider.initNativeMasking(
            maskingValidator =
                MaskingValidator(
                    targetMaskingApi = apis.trackingConfiguration,
                    maskingValidatorRule = SecuredViewValidator(),
                ),
            maskingApi = apis.trackingConfiguration,
        )
        // Registers the provider on the configuration API as its Compose masking areas provider.
        apis.composeMaskingAreasProvider = maskingLayoutProvider
    }

    override val composeViewHolder: ViewHolder?
        get() = composeViewHolderWrapper.last

    override fun onAttachedToWindow(
        view: View,
        layoutInfo: LayoutInfo,
    ) {
        composeViewHolderWrapper.onAttachedToWindow(view, layoutInfo)
        // Each attach makes the remeasure handler recompute its size threshold from this view's
        // device resolution.
        displayByRemeasureHandler.onAttachedToWindow(view)
    }

    override fun onDetachedFromWindow(view: View) {
        // Detach passes the root view, while attach passes the view itself.
        composeViewHolderWrapper.onDetachedFromWindow(view.rootView)
    }

    override fun onAttach(layoutInfo: LayoutInfo) {
        composeMaskingLayoutHolder.onAttach(layoutInfo)
    }

    override fun onDetach(layoutInfo: LayoutInfo) {
        composeMaskingLayoutHolder.onDetach(layoutInfo)
    }

    override fun onAddAndroidView(
        view: View,
        layoutInfo: LayoutInfo,
    ) {
        composeMaskingLayoutHolder.onAddView(view, layoutInfo)
    }

    override fun onNavControllerNavigate(navDestination: NavDestination) {
        displayByNavigationHandler.onNavControllerNavigate(navDestination)
    }

    override fun onNavControllerPopBackStack(navBackStackEntry: NavBackStackEntry) {
        displayByNavigationHandler.onNavControllerPopBackStack(navBackStackEntry)
    }

    override fun onRequestMeasure(
        layoutInfo: LayoutInfo,
        isLayoutScrollable: Boolean,
    ) {
        displayByRemeasureHandler.onRequestMeasure(layoutInfo, isLayoutScrollable)
    }
}
