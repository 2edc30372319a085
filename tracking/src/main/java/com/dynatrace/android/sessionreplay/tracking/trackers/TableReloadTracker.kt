/*
 * Reports a list or table reload as a snapshot event, gated by the TABLE_RELOAD trigger. Metadata
 * is read before the screenshot is requested, while masking is checked inside the callback, after
 * the bitmap arrives.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import java.util.Date

internal class TableReloadTracker(
    private val tableReloadObserver: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator
) {

    fun trackTableReload(viewHolder: UIView) {
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.TABLE_RELOAD)) return
        // A holder whose view is null ends the call without sending an event.
        val view = viewHolder.view ?: return

        val metadata = view.getMetadata()
        // The observer is called even when the bitmap is null.
        screenshotHandler.takeScreenshot(viewHolder) { bitmap ->
            tableReloadObserver.onTableReload(
                Date(),
                metadata,
                maskingValidator.validate(view),
                bitmap
            )
        }
    }
}
