/*
 * Forwards tracking calls from instrumented UI code to trackers supplied by two factories, one for
 * classic views and one for Compose. Every method looks up its tracker on the factory at call time
 * and uses a safe call, so a null tracker turns the call into a no-op. Raw Android input events
 * are wrapped in UIMotionEvent or UIKeyEvent before forwarding. Navigation drawer events pick a
 * factory by the container's runtime type. The class keeps no state of its own beyond the two
 * factories.
 */
package com.dynatrace.android.sessionreplay.tracking

import android.app.Dialog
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
        trackerFactory.getEventCoordinator()?.requestScrollEvent(uiContainer, deltaX, deltaY)
    }

    /**
     * The secondary-window touch handler below makes the same call, so both kinds of touch reach
     * the same window action tracker.
     */
    override fun trackWindowEvent(motionEvent: MotionEvent) {
        trackerFactory.getWindowActionTracker()?.trackTouch(UIMotionEvent(motionEvent))
    }

    override fun trackKeyEvent(keyEvent: KeyEvent) {
        trackerFactory.getWindowActionTracker()?.trackKey(UIKeyEvent(keyEvent))
    }

    override fun trackNavigationDrawerOpened(uiContainer: UIContainer) {
        // A UIView goes to the view factory's drawer tracker and a UIComposeView to the Compose
        // one. This when has no else branch, so any other UIContainer subtype is silently ignored.
        when (uiContainer) {
            is UIView -> trackerFactory.getNavigationDrawerTracker()?.trackNavigationDrawerOpened(uiContainer)
            is UIComposeView -> composeTrackerFactory.getNavigationDrawerTracker()?.trackNavigationDrawerOpened(
                uiContainer
            )
        }
    }

    override fun trackNavigationDrawerClosed(uiContainer: UIContainer) {
        when (uiContainer) {
            is UIView -> trackerFactory.getNavigationDrawerTracker()?.trackNavigationDrawerClosed(uiContainer)
            is UIComposeView ->
                composeTrackerFactory.getNavigationDrawerTracker()?.trackNavigationDrawerClosed(
                    uiContainer
                )
        }
    }

    /**
     * Only the Compose factory supplies a compound button tracker, so this path exists only for
     * Compose views.
     */
    override fun trackCompoundChange(value: Boolean, uiComposeView: UIComposeView) {
        composeTrackerFactory.getCompoundButtonTracker()?.trackCompoundButtonChange(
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
        composeTrackerFactory.getInputTracker()?.addKeystroke(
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
            composeTrackerFactory.getInputTracker()?.startInput(text, coordinates)
        } else {
            composeTrackerFactory.getInputTracker()?.endInput(
                text,
                coordinates,
                view,
                window
            )
        }
    }

    override fun trackTableReload(uiContainer: UIContainer) {
        trackerFactory.getEventCoordinator()?.requestTableReloadEvent(uiContainer)
    }

    /**
     * With no argument, the coordinator's default display request is used. The navigation variant
     * below differs only by passing true.
     */
    override fun trackComposeDisplay() {
        trackerFactory.getEventCoordinator()?.requestDisplayEvent()
    }

    override fun trackComposeNavigationDisplay() {
        trackerFactory.getEventCoordinator()?.requestDisplayEvent(true)
    }

    override fun trackCustomFull(name: String) {
        trackerFactory.getCustomTracker()?.trackCustomFull(name)
    }

    override fun trackCustomPartial(name: String, view: View) {
        trackerFactory.getCustomTracker()?.trackCustomPartial(name, view)
    }

    override fun trackCustomArea(name: String, rect: Rect) {
        trackerFactory.getCustomTracker()?.trackCustomArea(name, rect)
    }

    override fun trackStartSession() {
        trackerFactory.getStartSessionTracker()?.trackStartSessionEvent()
    }

    /**
     * The timestamp and screenshot may be null and are passed on without any defaulting.
     */
    override fun trackCrossPlatformEvent(
        name: String,
        timestamp: Long?,
        screenshot: Bitmap?
    ) {
        trackerFactory.getCrossPlatformTracker()?.trackCrossPlatformEvent(
            name,
            timestamp,
            screenshot
        )
    }

    override fun trackDialogShown(dialog: Dialog) {
        trackerFactory.getDialogTracker()?.trackShown(dialog)
    }

    override fun trackDialogDismissed(dialog: Dialog) {
        trackerFactory.getDialogTracker()?.trackDismissed(dialog)
    }

    /**
     * Dialog and popup touches arrive in screen coordinates and go to their own gesture trackers.
     */
    override fun trackDialogEvent(motionEvent: MotionEvent) {
        trackerFactory.getDialogGestureTracker()?.trackTouch(UIMotionEvent(motionEvent))
    }

    override fun trackPopupEvent(motionEvent: MotionEvent) {
        trackerFactory.getPopupGestureTracker()?.trackTouch(UIMotionEvent(motionEvent))
    }
}
