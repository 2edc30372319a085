/*
 * Records a rotation or resolution change as a screen event. After the DEVICE_ROTATION gate
 * passes, it screenshots the given holder and, in the callback, sends a timestamp, the view's
 * metadata, the masking result, the orientation and the bitmap to the ScreenObserver.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.model.ResolutionMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.ScreenObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import java.util.Date

internal class ResolutionTracker(
    private val screenObserver: ScreenObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
) {
    fun trackResolutionChange(
        viewHolder: UIView,
        orientation: Int,
    ) {
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.DEVICE_ROTATION)) return

        viewHolder.view?.let { view ->
            val viewMetadata =
                view.getMetadata()
            screenshotHandler.takeScreenshot(viewHolder) { bitmap ->
                screenObserver.onResolutionChange(
                    Date(),
                    viewMetadata,
                    maskingValidator.validate(view),
                    ResolutionMetadata(orientation = orientation), // screen orientation of new UI
                    bitmap,
                )
            }
        }
    }
}
