/*
 * Records snapshot events for dialogs and other secondary windows when they appear and disappear.
 * Both paths first ask the DISPLAY_DIALOG trigger gate. Showing waits until the view is attached
 * and has a non-zero size, adds a fixed delay, then gathers metadata, the masking result and a
 * screenshot for the screen observer's dialog-shown event. Dismissal uses the view currently held
 * in the UI state, not the window passed to trackShown. Screenshots arrive through a callback, and
 * a null bitmap means no event is sent.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.view.View
import android.view.ViewTreeObserver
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

internal class SecondaryWindowTracker(
    private val screenObserver: ScreenObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
    private val uiState: UIState,
) {
    private companion object {
        /**
         * Delay in milliseconds, as passed to postDelayed, between the view becoming ready and the
         * capture running.
         */
        @Deprecated("System temporarily for screen (display) capture compatibility until new UI view detection and capture for Jetpack Compose is developed.")
        const val STANDARD_DELAY: Long = 300
    }

    fun trackShown(view: View) {
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.DISPLAY_DIALOG)) return
        // The runtime class's simple name is taken up front and is used only in the log message.
        val windowName = view::class.java.simpleName
        waitForLayout(view){
            captureShown(windowName, view)
        }
    }

    fun trackDismissed() {
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.DISPLAY_DIALOG)) return
        // Either null step ends the call silently, so nothing is recorded when no current view is
        // known.
        val currentView = uiState.currentView ?: return
        val view = currentView.view ?: return

        val metadata = view.getMetadata()
        val isMasked = maskingValidator.validate(view)
        screenshotHandler.takeScreenshot(currentView) { bitmap ->
            if (bitmap != null) {
                screenObserver.onDialogHidden(Date(), metadata, isMasked, bitmap)
            }
        }
    }

    private fun captureShown(windowName: String, view: View) {
        // Readiness is checked again because the view may have detached during the delay; in that
        // case the capture is skipped.
        if (!isViewReady(view)) return
        DTLogger.info("EventsObserver: onDialogShown called for secondary window '$windowName'.")
        val currentView = UIView(view)

        val metadata = view.getMetadata()
        val isMasked = maskingValidator.validate(view)
        screenshotHandler.takeScreenshot(currentView) { bitmap ->
            if (bitmap != null) {
                screenObserver.onDialogShown(Date(), metadata, isMasked, bitmap)
            }
        }
    }

    private fun waitForLayout(view: View, onReady: () -> Unit) {
        if (isViewReady(view)) {
            view.postDelayed(onReady, STANDARD_DELAY)
        } else {
            // The listener removes itself on the first layout pass where the view is ready, so
            // onReady is posted only once; passes before that are ignored.
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (isViewReady(view)) {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        view.postDelayed(onReady, STANDARD_DELAY)
                    }
                }
            })
        }
    }

    private fun isViewReady(view: View): Boolean {
        // Zero width or height counts as not ready, so a dialog that is attached but not yet
        // measured keeps waiting.
        return view.isAttachedToWindow && view.width > 0 && view.height > 0
    }
}
