/*
 * Tracks a Compose display when a non-scrollable layout requests a measure at roughly full-screen
 * size and the set of attached layouts has changed since the last tracked display. Layouts are
 * grouped by host view through the attach callbacks, and onAttachedToWindow must run before
 * measurements, since until then the threshold is 0 by 0.
 */
package com.dynatrace.android.internal.api.compose.handler

import android.util.Size
import android.view.View
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.model.ComposeViewHolderWrapper
import com.dynatrace.android.internal.api.compose.util.getDeviceResolution
import com.dynatrace.android.internal.api.compose.util.isValid
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

class DisplayByRemeasureHandler(
    private val composeViewHolderWrapper: ComposeViewHolderWrapper
) : CoroutineHandler() {

    private companion object {
        const val MEASURE_HEIGHT_MULTIPLIER = 0.9
    }

    // threshold for the minimal Compose measure request size that makes it eligible to have a
    // Compose display tracked
    private var sizeThreshold = Size(0, 0)

    private val attachedLayouts: MutableMap<View, MutableSet<LayoutInfo>> = mutableMapOf()
    private var lastDisplayLayouts: Set<Int> = emptySet()

    fun onAttachedToWindow(androidComposeView: View) {
        val deviceResolution = androidComposeView.context.getDeviceResolution()
        // Example: a 1080 by 2400 device resolution gives a 1080 by 2160 threshold.
        sizeThreshold = Size(deviceResolution.width, (deviceResolution.height * MEASURE_HEIGHT_MULTIPLIER).toInt())
    }

    fun onDetachedFromWindow(androidComposeView: View) {
        attachedLayouts.remove(androidComposeView)
    }

    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        attachedLayouts.getOrPut(androidComposeView) { mutableSetOf() }.add(layoutInfo)
    }

    /**
     * The host view is not passed here, so the layout is removed from every host's set.
     */
    fun onDetach(layoutInfo: LayoutInfo) {
        attachedLayouts.values.forEach { layoutSet -> layoutSet.remove(layoutInfo) }
    }

    fun onRequestMeasure(layoutInfo: LayoutInfo, isLayoutScrollable: Boolean) {
        if (isLayoutScrollable || !layoutInfo.isValid()) return

        // Width must match exactly while height only needs 90 percent, so on a 1080 by 2400 device
        // a 1080 by 2200 layout qualifies but a 1000 by 2400 one does not.
        if (layoutInfo.width == sizeThreshold.width && layoutInfo.height >= sizeThreshold.height) {
            val current = snapshotLayoutIds()
            // An unchanged id set counts as the same screen, so it is not tracked twice; the new
            // snapshot is stored even when the wrapper has no last element.
            if (current != lastDisplayLayouts) {
                when (composeViewHolderWrapper.last) {
                    null -> { }
                    else -> TrackingManager.trackingApi.trackComposeDisplay()
                }
                lastDisplayLayouts = current
            }
        }
    }

    @Suppress("PrivateApi")
    private fun snapshotLayoutIds(): Set<Int> = attachedLayouts.values.flatMap { layoutSet ->
            layoutSet.map { layout ->
                layout.semanticsId
            }
        }.toSet()
}
