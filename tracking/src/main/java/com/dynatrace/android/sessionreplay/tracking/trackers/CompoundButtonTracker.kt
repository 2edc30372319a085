/*
 * Reports a compound button's checked-state change to the tracking observer as a replay event. The
 * trigger gate is checked first. The masking validator then decides both the action that is
 * reported and whether a screenshot is taken. On either path, the mask state built by
 * MaskColorProvider is delivered through one callback to observer.onCompoundStateChanged, and the
 * screenshot is absent when the button is masked.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.graphics.Bitmap
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.extensions.metadata
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.model.CompoundButtonMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.MaskColorProvider
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import java.util.Date

internal class CompoundButtonTracker(
    private val observer: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator
) {
    fun trackCompoundButtonStateChanged(checked: Boolean, viewHolder: UIView) {
        // Nothing is reported unless the gate accepts compound button changes as replay events.
        val isReplayEvent = ReplayEventTriggerGate.evaluate(ReplayEventTrigger.COMPOUND_BUTTON_CHANGE)

        if (!isReplayEvent) return

        // Nothing is reported when the holder has no view.
        val compoundButton = viewHolder.view ?: return

        val viewMetaData = compoundButton.metadata
        // This result drives both the reported action and the choice between sending null and
        // taking a screenshot below.
        val masked = maskingValidator.validate(compoundButton)

        DTLogger.tracking("trackCompoundButtonStateChanged with value: $checked and the view is: ${if (masked) "masked" else "not masked"}")

        val eventMetaData = CompoundButtonMetadata(getAction(masked, checked))

        // Masked buttons are reported without a screenshot
        val onScreenShotComplete: (Bitmap?) -> Unit = { b ->
            MaskColorProvider.createMaskedState(
                viewHolder,
                masked,
                screenshotHandler.isColorMaskingEnabled
            ) { maskedState ->
                observer.onCompoundStateChanged(
                    Date(),
                    viewMetaData,
                    maskedState,
                    eventMetaData,
                    b
                )
            }
        }

        // The masked path invokes the callback at once with null, while the unmasked path waits
        // for the screenshot handler to call it.
        if (masked) onScreenShotComplete(null)
        else screenshotHandler.takeScreenshot(viewHolder, onScreenShotComplete)
    }

    /**
     * Masking takes precedence over the checked state. For example, masked=true with checked=true
     * gives UNDEFINED, so a masked button's real state is never reported.
     */
    private fun getAction(masked: Boolean, checked: Boolean): CompoundButtonMetadata.Action {
        return when {
            masked -> CompoundButtonMetadata.Action.UNDEFINED
            checked -> CompoundButtonMetadata.Action.ON
            else -> CompoundButtonMetadata.Action.OFF
        }
    }
}
