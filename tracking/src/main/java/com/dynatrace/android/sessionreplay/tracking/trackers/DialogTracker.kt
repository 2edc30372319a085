/*
 * Records a session replay event each time a Dialog is shown or dismissed, pairing a screenshot
 * with view metadata and a masking verdict and passing them to the ScreenObserver. On show,
 * capture waits until the dialog's decor view is attached and has a non-zero size, then waits a
 * further fixed delay, and checks readiness once more before taking the screenshot. On dismiss,
 * capture runs right away against the screen view held in UIState. Both paths depend on the same
 * DISPLAY_DIALOG gate and report nothing when the screenshot bitmap is null.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.DatePicker
import android.widget.TimePicker

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.ScreenObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

import java.util.Date

internal class DialogTracker(
    private val screenObserver: ScreenObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
    private val uiState: UIState,
) {
    private companion object {
        // Delay before capturing a dialog once its layout is ready.
        const val STANDARD_DELAY = 300L
        // When DatePicker/TimePicker is in the view tree, use
        // a longer delay to allow spinner animations to settle.
        const val DATE_TIME_PICKER_DELAY = 1000L
    }

    /**
     * Called when a Dialog becomes visible. The capture is delayed until
     * the dialog's root view has been laid out.
     */
    fun trackShown(dialog: Dialog) {
        // The same DISPLAY_DIALOG trigger gates both show and dismiss tracking, so turning it off
        // stops both events.
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.DISPLAY_DIALOG)) return
        // A dialog with no window yet has no view to capture, so the show event is dropped.
        val window = dialog.window ?: return
        // Dialog displays its content in the standalone window.
        // Decor view is the root view which includes action bar and content.
        val dialogRootView = window.decorView
        val dialogName = dialog.javaClass.simpleName

        // The closure keeps the decor view and window, so the later capture targets this dialog
        // even if other dialogs open in the meantime.
        waitForLayout(dialogRootView) {
            captureDialogShown(dialogName, dialogRootView, window)
        }
    }

    /**
     * Called when a Dialog is dismissed. Captures the current screen view
     * that is visible once the dialog is gone.
     */
    fun trackDismissed(dialog: Dialog) {
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.DISPLAY_DIALOG)) return

        // Dismiss tracking needs both a current screen and its raw view; if either is missing,
        // nothing is recorded.
        val currentUIView = uiState.currentView ?: return
        val rawView = currentUIView.view ?: return

        val dialogName = dialog.javaClass.simpleName
        DTLogger.info("EventsObserver: onDialogHidden called for dialog: $dialogName")
        // Metadata and the masking result are read now, before the asynchronous screenshot, so
        // they describe the view at the moment of dismissal.
        val viewMetadata = rawView.getMetadata()
        val isMasked: Boolean = maskingValidator.validate(rawView)
        // A null bitmap drops the event silently, and onDialogHidden is never called for it.
        screenshotHandler.takeScreenshot(currentUIView) { bitmap ->
            if (bitmap != null) {
                screenObserver.onDialogHidden(Date(), viewMetadata, isMasked, bitmap)
            }
        }
    }

    /**
     * The delay is chosen once, from the view tree as it is now: a decor view holding a DatePicker
     * anywhere below it waits 1000 ms, any other view waits 300 ms.
     */
    private fun waitForLayout(view: View, onReady: () -> Unit) {
        val delay =
            if (containsDateOrTimePicker(view)) {
                DATE_TIME_PICKER_DELAY // 1000ms
            } else {
                STANDARD_DELAY // 300ms
            }

        // If the view already has a size and is attached, no layout pass may come, so the delayed
        // post is made at once instead of waiting for a listener.
        if (isViewReady(view)) {
            view.postDelayed({ onReady() }, delay)
        } else {
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (isViewReady(view)) {
                        // The listener removes itself on the first ready layout pass, so later
                        // layout passes cannot schedule a second capture.
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        view.postDelayed({ onReady() }, delay)
                    }
                }
            })
        }
    }

    private fun captureDialogShown(
        name: String,
        rootView: View,
        window: Window,
    ) {
        // Re-validate view state after the delay — it may have been
        // detached or zeroed out while we were waiting.
        if (!isViewReady(rootView)) return

        DTLogger.info("EventsObserver: onDialogShown called for dialog '$name'.")
        // Wrapping the dialog's own window means the screenshot comes from the dialog rather than
        // the screen in UIState.
        val uiView = UIView(rootView, window)
        val viewMetadata = rootView.getMetadata()
        val isMasked: Boolean = maskingValidator.validate(rootView)
        screenshotHandler.takeScreenshot(uiView) { bitmap ->
            if (bitmap != null) {
                screenObserver.onDialogShown(Date(), viewMetadata, isMasked, bitmap)
            }
        }
    }

    /**
     * A view counts as ready only while attached and with both width and height above zero; a 0×N
     * view is not ready.
     */
    private fun isViewReady(view: View): Boolean = view.isAttachedToWindow && view.width > 0 && view.height > 0

    private fun containsDateOrTimePicker(view: View): Boolean {
        // The search is depth-first over the whole subtree and stops at the first DatePicker or
        // TimePicker, since any short-circuits.
        if (view is DatePicker || view is TimePicker) return true
        if (view is ViewGroup) {
            return (0 until view.childCount).any { i ->
                containsDateOrTimePicker(view.getChildAt(i))
            }
        }
        return false
    }
}
