/*
 * Reports the lifecycle of a Compose text input to an InputObserver: a start event, one event per
 * keystroke, and an end event that carries how long the field was focused. All three calls share
 * the random id and start timestamp that startInput stores, so startInput has to run before
 * addKeystroke and endInput for the same field. Keystroke events, and end events for an attached
 * layout, are forwarded only from inside the screenshot handler's callback, together with the
 * captured screenshot.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import android.view.View
import android.view.Window
import androidx.compose.ui.layout.LayoutCoordinates
import com.dynatrace.android.sessionreplay.tracking.model.InputEndMetadata
import com.dynatrace.android.sessionreplay.tracking.model.InputStartMetadata
import com.dynatrace.android.sessionreplay.tracking.model.KeystrokeMetadata
import com.dynatrace.android.sessionreplay.tracking.model.MaskedState
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import com.dynatrace.android.sessionreplay.tracking.model.toViewMetadata
import com.dynatrace.android.sessionreplay.tracking.observer.InputObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import java.util.Date
import java.util.UUID

internal class InputTrackerImpl(
    private val inputObserver: InputObserver,
    private val screenshotHandler: ScreenshotHandler,
) : InputTracker {

    /**
     * Set by startInput to a fresh random UUID and reused as the view id in keystroke and end
     * events. It stays empty until the first startInput call that has coordinates.
     */
    private var id: String = ""
    /**
     * Epoch milliseconds of the last startInput. endInput subtracts it from the current time, so a
     * start at 1000 and an end at 3500 report 2500; before any start it is 0, and the duration
     * equals the current epoch time.
     */
    private var focusStartTimestamp: Long = 0

    private companion object {
        const val name = "ComposeInputText"
    }

    override fun startInput(text: String, coordinates: LayoutCoordinates?) {
        // Without coordinates nothing is reported, and id and timestamp keep their previous
        // values. Later keystroke and end events then refer to the earlier input.
        coordinates ?: return
        focusStartTimestamp = System.currentTimeMillis()
        id = UUID.randomUUID().toString()
        val uiView = UIComposeView(coordinates.toViewMetadata(id))
        val metadata = uiView.metadata
        val inputStartMetadata =
            InputStartMetadata(
                metadata.viewId,
                name = name,
                "",
                text,
            )
        inputObserver.onInputStart(
            Date(),
            metadata,
            false,
            inputStartMetadata = inputStartMetadata,
        )
    }

    override fun addKeystroke(
        text: String,
        coordinates: LayoutCoordinates,
        view: View,
        window: Window,
    ) {
        val uiView =
            UIComposeView(
                coordinates.toViewMetadata(id),
                view = view,
                window = window,
            )
        val metadata = uiView.metadata
        // Uses the id from startInput rather than a new one, so every event of one input can be
        // matched.
        val keystrokeMetadata = KeystrokeMetadata(id, text)
        // The observer is called only from the screenshot callback, so the event's Date is taken
        // when that callback runs, not when the keystroke arrived.
        screenshotHandler.takeScreenshot(uiView) { screenshot ->
            inputObserver.onKeystroke(
                Date(),
                metadata,
                maskedState = MaskedState.Unmasked,
                keystrokeMetadata = keystrokeMetadata,
                screenshot,
            )
        }
    }

    override fun endInput(
        text: String,
        coordinates: LayoutCoordinates?,
        view: View,
        window: Window,
    ) {
        // The duration is computed before the attachment check, so both branches report the same
        // value.
        val inputEndMetadata =
            InputEndMetadata(
                id,
                name = name,
                "",
                System.currentTimeMillis() - focusStartTimestamp,
                text,
            )
        // A missing or detached layout cannot be measured, so the end event goes out at once with
        // zero-sized metadata under the same id and a null screenshot.
        if (coordinates == null || !coordinates.isAttached) {
            inputObserver.onInputEnd(
                Date(),
                ViewMetadata(id, 0, 0, 0, 0),
                maskedState = MaskedState.Unmasked,
                inputEndMetadata = inputEndMetadata,
                null,
            )
            return
        }
        val uiView =
            UIComposeView(
                coordinates.toViewMetadata(id),
                view = view,
                window = window,
            )
        val metadata = uiView.metadata
        // Metadata is captured before the screenshot, so the callback reports the field's position
        // at the time endInput was called.
        screenshotHandler.takeScreenshot(uiView) { screenshot ->
            inputObserver.onInputEnd(
                Date(),
                metadata,
                maskedState = MaskedState.Unmasked,
                inputEndMetadata = inputEndMetadata,
                screenshot,
            )
        }
    }
}
