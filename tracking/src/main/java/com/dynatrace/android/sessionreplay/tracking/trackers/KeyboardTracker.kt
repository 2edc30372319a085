/*
 * Reports the soft keyboard appearing and disappearing as screen events. Each method checks its
 * own trigger in ReplayEventTriggerGate and takes a screenshot of the given view. In the
 * screenshot callback it sends the ScreenObserver a timestamp, the view's metadata, the masking
 * result and a KeyboardMetadata. The shown event carries the keyboard's position and size, while
 * the hidden event carries only isShowing = false.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.model.KeyboardMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.ScreenObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import java.util.Date

internal class KeyboardTracker(
    private val screenObserver: ScreenObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
) {
    fun trackKeyboardShown(
        viewHolder: UIView,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ) {
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.KEYBOARD_SHOW)) {
            return
        }
        val view = viewHolder.view
        // Without an attached view nothing is sent, even though the gate has already passed.
        if (view != null) {
            // This is the event payload, not a callback; it holds the bounds exactly as given, for
            // example x 0, y 1200, width 1080, height 720.
            val keyboardMetadata =
                KeyboardMetadata(
                    true,
                    x,
                    y,
                    width = width,
                    height = height,
                )
            // Metadata is read before the screenshot is requested, while the timestamp and masking
            // result are taken when the screenshot arrives.
            val metadata = view.getMetadata()
            screenshotHandler.takeScreenshot(viewHolder) { screenshot ->
                screenObserver.onKeyboardChange(
                    Date(),
                    metadata,
                    maskingValidator.validate(view),
                    keyboardMetadata,
                    screenshot,
                )
            }
        }
    }

    fun trackKeyboardHidden(view: UIView) {
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.KEYBOARD_HIDE)) {
            return
        }
        // Here the metadata comes from the UIView rather than from getMetadata(), and a missing
        // value drops the event.
        val metadata = view.metadata
        if (metadata == null) {
            return
        }
        screenshotHandler.takeScreenshot(view) { screenshot ->
            screenObserver.onKeyboardChange(
                Date(),
                metadata,
                maskingValidator.validate(view.view!!),
                KeyboardMetadata(
                    false,
                ),
                screenshot,
            )
        }
    }
}
