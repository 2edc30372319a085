/*
 * Forwards tracking calls from instrumented UI code to trackers supplied by two factories, one for
 * classic views and one for Compose. Every method looks up its tracker on the factory at call time
 * and uses a safe call, so a null tracker turns the call into a no-op. Raw Android input events
 * are wrapped in UIMotionEvent or UIKeyEvent before forwarding. Navigation drawer events pick a
 * factory by the container's runtime type. The class keeps no state of its own beyond the two
 * factories.
 */
package com.dynatrace.android.sessionreplay.tracking

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window

import androidx.compose.ui.layout.LayoutCoordinates

import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.UIContainer
import com.dynatrace.android.sessionreplay.tracking.model.UIKeyEvent
import com.dynatrace.android.sessionreplay.tracking.model.UIMotionEvent
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactory
import com.dynatrace.android.sessionreplay.tracking.trackers.compose.ComposeTrackerFactory

internal class TrackingApiImpl(
    private val trackerFactory: TrackerFactory,
    private val composeTrackerFactory: ComposeTrackerFactory
) : TrackingApi {

    /**
     * The scroll deltas go to the event coordinator unchanged, with no zero or sign check here.
     */
    override fun trackScroll(uiContainer: UIContainer, deltaX: Int, deltaY: Int) {
        trackerFactory.eventCoordinator?.requestScrollEvent(uiContainer, deltaX, deltaY)
    }

    /**
     * The secondary-window touch handler below makes the same call, so both kinds of touch reach
     * the same window action tracker.
     */
    override fun trackWindowEvent(motionEvent: MotionEvent) {
        trackerFactory.windowActionTracker?.trackTouch(UIMotionEvent(motionEvent))
    }

    override fun trackKeyEvent(keyEvent: KeyEvent) {
        trackerFactory.windowActionTracker?.trackKey(UIKeyEvent(keyEvent))
    }

    override fun trackNavigationDrawerOpened(uiContainer: UIContainer) {
        // A UIView goes to the view factory's drawer tracker and a UIComposeView to the Compose
        // one. This when has no else branch, so any other UIContainer subtype is silently ignored.
        when (uiContainer) {
            is UIView -> trackerFactory.navigationDrawerTracker?.trackNavigationDrawerOpened(uiContainer)
            is UIComposeView -> composeTrackerFactory.navigationDrawerTracker?.trackNavigationDrawerOpened(
                uiContainer
            )
        }
    }

    override fun trackNavigationDrawerClosed(uiContainer: UIContainer) {
        when (uiContainer) {
            is UIView -> trackerFactory.navigationDrawerTracker?.trackNavigationDrawerClosed(uiContainer)
            is UIComposeView ->
                composeTrackerFactory.navigationDrawerTracker?.trackNavigationDrawerClosed(
                    uiContainer
                )
        }
    }

    /**
     * Only the Compose factory supplies a compound button tracker, so this path exists only for
     * Compose views.
     */
    override fun trackCompoundChange(value: Boolean, uiComposeView: UIComposeView) {
        composeTrackerFactory.compoundButtonTracker?.trackCompoundButtonChange(
            value,
            uiComposeView
        )
    }

    override fun trackInputKeystroke(
        text: String,
        coordinates: LayoutCoordinates,
        view: View,
        window: Window
    ) {
        // Each keystroke carries the current text and the layout coordinates, which are non-null
        // here.
        composeTrackerFactory.inputTracker?.addKeystroke(
            text,
            coordinates,
            view,
            window
        )
    }

    override fun trackInputFocus(
        text: String,
        coordinates: LayoutCoordinates?,
        view: View,
        window: Window,
        focused: Boolean
    ) {
        // Gaining focus starts input with only the text and coordinates, which may be null here.
        // Losing focus ends the input and also passes the view and window.
        if (focused) {
            composeTrackerFactory.inputTracker?.startInput(text, coordinates)
        } else {
            composeTrackerFactory.inputTracker?.endInput(
                text,
                coordinates,
                view,
                window
            )
        }
    }

    override fun trackTableReload(uiContainer: UIContainer) {
        trackerFactory.eventCoordinator?.requestTableReloadEvent(uiContainer)
    }

    /**
     * With no argument, the coordinator's default display request is used. The navigation variant
     * below differs only by passing true.
     */
    override fun trackComposeDisplay() {
        trackerFactory.eventCoordinator?.requestDisplayEvent()
    }

    override fun trackComposeNavigationDisplay() {
        trackerFactory.eventCoordinator?.requestDisplayEvent(true)
    }

    override fun trackCustomFull(name: String) {
        trackerFactory.customTracker?.trackCustomFull(name)
    }

    override fun trackCustomPartial(name: String, view: View) {
        trackerFactory.customTracker?.trackCustomPartial(name, view)
    }

    override fun trackCustomArea(name: String, rect: Rect) {
        trackerFactory.customTracker?.trackCustomArea(name, rect)
    }

    override fun trackStartSession() {
        trackerFactory.startSessionTracker?.trackStartSessionEvent()
    }

    /**
     * The timestamp and screenshot may be null and are passed on without any defaulting.
     */
    override fun trackCrossPlatformEvent(
        name: String,
        timestamp: Long?,
        screenshot: Bitmap?
    ) {
        trackerFactory.crossPlatformTracker?.trackCrossPlatformEvent(
            name,
            timestamp,
            screenshot
        )
    }

    override fun trackSecondaryWindowViewShown(view: View) {
        trackerFactory.secondaryWindowTracker?.trackShown(view)
    }

    override fun trackSecondaryWindowViewDismissed(view: View) {
        trackerFactory.secondaryWindowTracker?.trackDismissed()
    }

    /**
     * The motion event is wrapped and sent to the same touch handler as main-window touches.
     */
    override fun trackSecondaryWindowTouch(motionEvent: MotionEvent) {
        trackerFactory.windowActionTracker?.trackTouch(UIMotionEvent(motionEvent))
    }
}
