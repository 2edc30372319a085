/*
 * Reports a Compose display when a non-scrollable layout is measured at roughly full-screen size.
 * The threshold comes from the device resolution when a view attaches, so onRequestMeasure
 * compares against it only after onAttachedToWindow has run.
 */
package com.dynatrace.android.internal.api.compose.handler

import android.util.Size
import android.view.View
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.model.ComposeViewHolderWrapper
import com.dynatrace.android.internal.api.compose.util.getDeviceResolution
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

class DisplayByRemeasureHandler(
    private val composeViewHolderWrapper: ComposeViewHolderWrapper,
) : CoroutineHandler() {
    /**
     * Before any attach, this 0x0 threshold matches only layouts of zero width.
     */
    private var sizeThreshold: Size = Size(0, 0)

    fun onAttachedToWindow(view: View) {
        val deviceResolution = view.context.getDeviceResolution()
        // the threshold is the full screen width and 90% of the screen height
        sizeThreshold =
            Size(
                deviceResolution.width,
                (deviceResolution.height * MEASURE_HEIGHT_MULTIPLIER).toInt(),
            )
    }

    fun onRequestMeasure(
        layoutInfo: LayoutInfo,
        isLayoutScrollable: Boolean,
    ) {
        // Scrollable layouts never trigger a display from remeasure.
        if (isLayoutScrollable) {
            return
        }
        // The width must match exactly, while the height may be larger. For example, a 1080x2400
        // screen gives a 1080x2160 threshold, so a 1080x2200 layout reports and a 1000x2400 layout
        // does not.
        if (layoutInfo.width == sizeThreshold.width &&
            layoutInfo.height >= sizeThreshold.height
        ) {
            composeViewHolderWrapper.last?.let {
                TrackingManager.trackingApi.trackComposeDisplay()
            }
        }
    }

    private companion object {
        const val MEASURE_HEIGHT_MULTIPLIER = 0.9
    }
}
