/*
 * Turns text-field editing into session-replay events. startInput opens an edit session with a
 * random id and a start time, addKeystroke reports each change under that id, and endInput reports
 * the final value with the session's duration and then clears the session. The three methods share
 * the id, the start time, a weak view reference and the secured and masked flags, so they expect
 * the order start, keystrokes, end for one field at a time. Keystroke and end events get a
 * screenshot through a ScreenshotHandler callback and a masked state from MaskColorProvider before
 * they reach the TrackingObserver.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.graphics.Bitmap
import android.view.View
import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.extensions.mask
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.model.InputEndMetadata
import com.dynatrace.android.sessionreplay.tracking.model.InputStartMetadata
import com.dynatrace.android.sessionreplay.tracking.model.KeystrokeMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.MaskColorProvider
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID

internal class InputTracker(
    private val trackingObserver: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
) {
    companion object {
        /**
         * Replaces the whole text of a secured field, so neither its content nor its length
         * reaches the events.
         */
        private const val MASKED = "***"
        /**
         * Used as the input name in start and end metadata when the caller passes null.
         */
        private const val DEFAULT_NAME = "Unknown"
    }

    /**
     * Id of the open edit session; while null, addKeystroke does nothing and endInput only resets
     * state.
     */
    private var currentModificationId: String? = null

    private var currentInputStart: Date? = null

    /**
     * Held weakly so the tracker doesn't keep a field alive; startInput compares it by identity to
     * spot a repeated start on the same view.
     */
    private var currentInputView: WeakReference<View>? = null

    /**
     * Both flags are refreshed on every startInput, including repeated ones, and processValue
     * reads them.
     */
    private var isCurrentInputEventSecured = false

    private var isCurrentInputEventMasked = false

    fun startInput(
        viewHolder: UIView,
        field: String?,
        name: String?,
        value: String,
        isSecured: Boolean,
        isMasked: Boolean,
    ) {
        // When the gate rejects editing events, no session is opened and all state is left as it
        // was.
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.INPUT_FIELD_EDITING)) {
            return
        }

        // A repeated start for the open session's view only updates the flags, so the edit
        // continues under the same id and its duration still counts from the first start.
        if ((
                currentModificationId != null &&
                    currentInputView?.get() != null &&
                    (currentInputView?.get() === viewHolder.view)
            )
        ) {
            isCurrentInputEventSecured = isSecured
            isCurrentInputEventMasked = isMasked
            return
        }

        // The flags are set even when the view below is null; in that case no event is sent, and
        // the previous id, time and view stay in place.
        isCurrentInputEventSecured = isSecured
        isCurrentInputEventMasked = isMasked

        val view = viewHolder.view
        if (view != null) {
            val metadata = view.getMetadata()

            val started = Date()
            val inputStartMetadata =
                InputStartMetadata(
                    inputModificationId = UUID.randomUUID().toString(),
                    name ?: DEFAULT_NAME,
                    field,
                    value,
                )

            // For the start event, the masked state comes straight from maskingValidator on the
            // view.
            trackingObserver.onInputStart(
                started,
                metadata,
                maskingValidator.validate(view),
                inputStartMetadata,
            )

            // Stored so that later keystrokes and the end event reuse this id and start time.
            currentModificationId = inputStartMetadata.inputModificationId
            currentInputStart = started
            currentInputView = WeakReference(view)
        }
    }

    fun addKeystroke(
        currentView: UIView,
        keystrokeValue: String,
    ) {
        // Secured fields produce no keystroke events at all, and without an open session a
        // keystroke has nothing to attach to.
        if (isCurrentInputEventSecured || currentModificationId == null) {
            return
        }

        // The text is processed now, under the flags in force at this call, not when the delayed
        // callback runs.
        val processedValue = processValue(keystrokeValue)

        // The callback reads currentModificationId when it runs rather than when it is built, and
        // it sends nothing if the view has no metadata.
        val callback: (Bitmap?) -> Unit = { screenshot ->
            currentModificationId?.let { modificationId ->
                currentView.metadata?.let { viewMetadata ->
                    val isMasked = currentView.view?.let { maskingValidator.validate(it) } ?: false
                    MaskColorProvider.createMaskedState(
                        currentView,
                        isMasked = isMasked,
                        screenshotHandler.isColorMaskingEnabled,
                        { maskedState ->
                            trackingObserver.onKeystroke(
                                Date(),
                                viewMetadata,
                                maskedState,
                                KeystrokeMetadata(
                                    inputModificationId = modificationId,
                                    processedValue,
                                ),
                                screenshot,
                            )
                        },
                    )
                }
            }
            // In case of potential modification is nullified because input event has finished
            // but this event managed to get screenshot before it was nullified, but after
            // listener has been called already.
        }

        // Masked fields skip the screenshot and report at once with a null image.
        if (isCurrentInputEventMasked) {
            callback(null)
            return
        }

        // The capture is delayed by 10 in the handler's unit, so by the time the callback runs,
        // endInput may already have cleared the session.
        screenshotHandler.takeScreenshotDelayed(currentView, 10, callback)
    }

    fun endInput(
        currentView: UIView,
        field: String?,
        name: String?,
        value: String,
    ) {
        // Copied into locals so the callback keeps this session's id and start time after the
        // fields are cleared below.
        val modificationId = currentModificationId
        val inputStartTime = currentInputStart
        if (modificationId != null && inputStartTime != null) {
            val processedValue = processValue(value)

            val screenshotCallback: (Bitmap?) -> Unit = { screenshot ->
                currentView.metadata?.let { viewMetadata ->
                    val now = Date()
                    // The duration is measured when the callback runs; for example, a start at
                    // 1000 ms and a callback at 4500 ms gives 3500.
                    val inputEndMetadata =
                        InputEndMetadata(
                            inputModificationId = modificationId,
                            name ?: DEFAULT_NAME,
                            field,
                            now.time - inputStartTime.time,
                            processedValue,
                        )
                    val isMasked = currentView.view?.let { maskingValidator.validate(it) } ?: false
                    MaskColorProvider.createMaskedState(
                        currentView,
                        isMasked = isMasked,
                        screenshotHandler.isColorMaskingEnabled,
                        { maskedState ->
                            trackingObserver.onInputEnd(
                                now,
                                viewMetadata,
                                maskedState,
                                inputEndMetadata,
                                screenshot,
                            )
                        },
                    )
                }
            }

            // Masked or secured fields send the end event without a screenshot.
            if (isCurrentInputEventMasked || isCurrentInputEventSecured) {
                screenshotCallback(null)
            } else {
                screenshotHandler.takeScreenshot(currentView, screenshotCallback)
            }
            // The fields are cleared right after the screenshot is requested and possibly before
            // its callback runs, which relies only on the captured locals.
            currentModificationId = null
            currentInputStart = null
            currentInputView = null
            return
        }
        // Without a full session the state is still reset, so a stray endInput leaves the tracker
        // ready for the next start.
        currentModificationId = null
        currentInputStart = null
        currentInputView = null
    }

    /**
     * Secured takes precedence over masked: with both flags set, any text such as "abc" becomes
     * MASKED, and mask() is never applied.
     */
    private fun processValue(value: String): String {
        if (isCurrentInputEventSecured) {
            return MASKED
        } else if (isCurrentInputEventMasked) {
            return value.mask()
        } else {
            return value
        }
    }
}
