/*
 * Routes Compose lifecycle, navigation, popup and measure callbacks to whichever ComposeApi is
 * current, choosing a working or a no-op implementation from the Compose-enabled tracking setting.
 * The object's init subscribes to changes of that setting and then applies its present value, so
 * composeApi is set before any member runs. Every public member only forwards to composeApi. Each
 * time the setting turns on, a fresh InstrumentorComposeApiImpl replaces the old one, so views and
 * layouts tracked earlier are not carried over.
 */
package com.dynatrace.android.internal.api.compose

import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.layout.LayoutInfo
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.model.ViewHolder
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.compose.ValueChangeListener
import kotlin.jvm.JvmStatic

object InstrumentorComposeApi {
    /**
     * Reassigned on every change of the setting; init fills it before any forwarding call can read
     * it, so the lateinit is never read unset.
     */
    private lateinit var composeApi: ComposeApi

    private val composeEnabledListener: ValueChangeListener<Boolean> =
        object : ValueChangeListener<Boolean> {
            override fun onValueChanged(newValue: Boolean) {
                setComposeApi(newValue)
            }
        }

    init {
        val configurationApi = TrackingManager.configurationApi
        configurationApi.composeEnabledObservable
            .subscribe(composeEnabledListener)
        setComposeApi(configurationApi.trackingConfiguration.isComposeEnabled)
    }

    fun getComposeViewHolder(): ViewHolder? {
        return composeApi.getComposeViewHolder()
    }

    /**
     * Renamed for the JVM because its getter would otherwise be getComposeViewHolder and clash
     * with the function above; both read the same value.
     */
    val composeViewHolder: ViewHolder?
        @JvmName("composeViewHolderValue") get() = composeApi.getComposeViewHolder()

    @JvmStatic
    fun onAttachedToWindow(androidComposeView: View, layoutInfo: LayoutInfo) {
        composeApi.onAttachedToWindow(androidComposeView, layoutInfo)
    }

    @JvmStatic
    fun onDetachedFromWindow(androidComposeView: View) {
        composeApi.onDetachedFromWindow(androidComposeView)
    }

    @JvmStatic
    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        composeApi.onAttach(layoutInfo, androidComposeView)
    }

    @JvmStatic
    fun onDetach(layoutInfo: LayoutInfo) {
        composeApi.onDetach(layoutInfo)
    }

    @JvmStatic
    fun onAddAndroidView(view: View, layoutInfo: LayoutInfo) {
        composeApi.onAddAndroidView(view, layoutInfo)
    }

    @JvmStatic
    fun onNavControllerNavigate(navDestination: NavDestination) {
        composeApi.onNavControllerNavigate(navDestination)
    }

    @JvmStatic
    fun onNavControllerPopBackStack(navBackStackEntry: NavBackStackEntry) {
        composeApi.onNavControllerPopBackStack(navBackStackEntry)
    }

    @JvmStatic
    fun onComposePopupShow(popupView: View) {
        composeApi.onComposePopupShow(popupView)
    }

    @JvmStatic
    fun onComposePopupDismiss(popupView: View) {
        composeApi.onComposePopupDismiss(popupView)
    }

    @JvmStatic
    fun onComposePopupTouchEvent(popupView: View, motionEvent: MotionEvent) {
        composeApi.onComposePopupTouchEvent(popupView, motionEvent)
    }

    @JvmStatic
    fun onRequestMeasure(layoutInfo: LayoutInfo, isLayoutScrollable: Boolean) {
        composeApi.onRequestMeasure(layoutInfo, isLayoutScrollable)
    }

    // Uses a no-op implementation while Compose tracking is disabled.
    private fun setComposeApi(composeEnabled: Boolean) {
        // Receiving true while already enabled still builds a new instance, dropping the previous
        // one's holders and handlers.
        composeApi = if (composeEnabled) {
            InstrumentorComposeApiImpl()
        } else {
            InstrumentorComposeApiDummy()
        }
    }
}
