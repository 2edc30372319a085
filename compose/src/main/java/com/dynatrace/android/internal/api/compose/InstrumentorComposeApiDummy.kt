/*
 * Provides the ComposeApi used while Compose tracking is off: every callback ignores its arguments
 * and does nothing, so no views, layouts, popups or navigation are tracked.
 */
package com.dynatrace.android.internal.api.compose

import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.layout.LayoutInfo
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.model.ViewHolder

class InstrumentorComposeApiDummy : ComposeApi {
    override fun onAttachedToWindow(androidComposeView: View, layoutInfo: LayoutInfo) {}
    override fun onDetachedFromWindow(androidComposeView: View) {}
    override fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {}
    override fun onDetach(layoutInfo: LayoutInfo) {}
    override fun onAddAndroidView(view: View, layoutInfo: LayoutInfo) {}
    override fun onNavControllerNavigate(navDestination: NavDestination) {}
    override fun onNavControllerPopBackStack(navBackStackEntry: NavBackStackEntry) {}
    override fun onComposePopupShow(popupView: View) {}
    override fun onComposePopupDismiss(popupView: View) {}
    override fun onComposePopupTouchEvent(popupView: View, motionEvent: MotionEvent) {}
    override fun onRequestMeasure(layoutInfo: LayoutInfo, isLayoutScrollable: Boolean) {}
    /**
     * Null means no Compose view is known, which is what InstrumentorComposeApi reports through
     * both getComposeViewHolder and composeViewHolder while tracking is disabled.
     */
    override fun getComposeViewHolder(): ViewHolder? {
        return null
    }
}
