/*
 * Reports a change of a Compose on/off control. It maps the boolean to an ON or OFF action,
 * requests a screenshot of the view, and sends the event to the observer only from inside the
 * screenshot callback, always marked unmasked.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.model.CompoundButtonMetadata
import com.dynatrace.android.sessionreplay.tracking.model.MaskedState
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import java.util.Date

internal class CompoundButtonTrackerImpl(
    private val compoundButtonObserver: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
) : CompoundButtonTracker {

    override fun trackCompoundButtonChange(value: Boolean, uiComposeView: UIComposeView)  {
        // The metadata and action are read before the screenshot request, so the callback uses the
        // values from the time of the call.
        val viewMetadata: ViewMetadata = uiComposeView.metadata
        val action = getAction(value)
        val eventMetaData = CompoundButtonMetadata(action)
        // Date() is created inside the callback, so the reported time is when the screenshot
        // completes, not when the value changed.
        screenshotHandler.takeScreenshot(uiComposeView) { bitmap ->
            compoundButtonObserver.onCompoundStateChanged(
                Date(),
                viewMetadata,
                MaskedState.Unmasked,
                eventMetaData,
                bitmap
            )
        }
    }

    /**
     * true maps to ON and false maps to OFF, with no third state.
     */
    private fun getAction(value: Boolean): CompoundButtonMetadata.Action = when (value) {
        true -> CompoundButtonMetadata.Action.ON
        false -> CompoundButtonMetadata.Action.OFF
    }
}
