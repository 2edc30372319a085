/*
 * Turns drawer open and close notifications into screen events. Each method checks the
 * NAVIGATION_DRAWER gate, then screenshots the root of the given view's hierarchy together with
 * the window of the Activity that owns the view. In the screenshot callback it passes a timestamp,
 * the root view's metadata, the masking result and the bitmap to the ScreenObserver. The two
 * methods differ only in which observer callback they call.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.ScreenObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.getActivity
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import java.util.Date

internal class NavigationDrawerTracker(
    private val screenObserver: ScreenObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
) {
    /**
     * Called when side navigation drawer is closed
     */
    fun trackNavigationDrawerClosed(viewHolder: UIView) {
        // A false result from the gate drops the event before any view work or screenshot request.
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.NAVIGATION_DRAWER)) return

        // Nothing is recorded when the holder has no view or the view has no root. The metadata,
        // masking result and Date are all produced inside the callback, so they describe the
        // hierarchy at the moment the bitmap is delivered.
        viewHolder.view?.let { view ->
            view.rootView?.let { rootView ->
                val activity = view.context.getActivity() ?: return@let
                screenshotHandler.takeScreenshot(
                    UIView(
                        rootView,
                        activity.window,
                    ),
                ) { bitmap ->
                    screenObserver.onNavigationDrawerClosed(
                        Date(),
                        rootView.getMetadata(),
                        maskingValidator.validate(rootView),
                        bitmap,
                    )
                }
            }
        }
    }

    /**
     * Called when side navigation drawer is opened
     */
    fun trackNavigationDrawerOpened(viewHolder: UIView) {
        if (!ReplayEventTriggerGate.evaluate(ReplayEventTrigger.NAVIGATION_DRAWER)) return

        viewHolder.view?.let { view ->
            view.rootView?.let { rootView ->
                val activity = view.context.getActivity() ?: return@let
                screenshotHandler.takeScreenshot(
                    UIView(
                        rootView,
                        activity.window,
                    ),
                ) { bitmap ->
                    screenObserver.onNavigationDrawerOpened(
                        Date(),
                        rootView.getMetadata(),
                        maskingValidator.validate(rootView),
                        bitmap,
                    )
                }
            }
        }
    }
}
