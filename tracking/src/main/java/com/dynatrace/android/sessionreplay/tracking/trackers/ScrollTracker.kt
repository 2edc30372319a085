/*
 * Reports scroll movement to an optional TrackingObserver as deltas plus a screenshot. The first
 * overload converts absolute positions to deltas and delegates to the second, which does the
 * gating and capture.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.model.ScrollMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import java.util.Date

internal class ScrollTracker(
    private val scrollObserver: TrackingObserver?,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
) {
    fun trackScroll(
        viewHolder: UIView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int,
    ) {
        // A positive delta means the scroll offset grew. For example, scrollY 300 after 250 gives
        // deltaY 50, and scrolling back to 250 gives -50.
        val deltaX = scrollX - oldScrollX
        val deltaY = scrollY - oldScrollY
        this.trackScroll(viewHolder, deltaX, deltaY)
    }

    fun trackScroll(
        viewHolder: UIView,
        deltaX: Int,
        deltaY: Int,
    ) {
        // to save resources, i.e. memory, only track scroll events if there is actually an observer that consumes these scroll events
        if (scrollObserver == null) return
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.SCROLL)) return

        // Metadata and masking come from the holder's containerView, while the screenshot is taken
        // of the whole holder. With no containerView nothing is recorded. scrollObserver stays
        // smart-cast to non-null inside the callback because it is a private val.
        viewHolder.containerView?.let { target ->
            val viewMetadata = target.getMetadata()
            screenshotHandler.takeScreenshot(viewHolder) { bitmap ->
                scrollObserver.onScroll(Date(), viewMetadata, maskingValidator.validate(target), ScrollMetadata(deltaX, deltaY), bitmap)
            }
        }
    }
}
