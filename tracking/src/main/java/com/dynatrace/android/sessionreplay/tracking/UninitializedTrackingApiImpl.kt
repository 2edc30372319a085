/*
 * A no-op TrackingApi that TrackingManager exposes before init replaces it with the real
 * implementation. Every tracking call is dropped silently except the three custom tracking calls,
 * which log a warning so that an early custom event leaves a trace.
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

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.UIContainer

internal class UninitializedTrackingApiImpl : TrackingApi {
    override fun trackScroll(uiContainer: UIContainer, deltaX: Int, deltaY: Int) { }

    override fun trackWindowEvent(motionEvent: MotionEvent) { }

    override fun trackKeyEvent(keyEvent: KeyEvent) { }

    override fun trackNavigationDrawerOpened(uiContainer: UIContainer) { }

    override fun trackNavigationDrawerClosed(uiContainer: UIContainer) { }

    override fun trackCompoundChange(value: Boolean, uiComposeView: UIComposeView) { }

    override fun trackInputKeystroke(text: String, coordinates: LayoutCoordinates, view: View, window: Window) { }

    override fun trackInputFocus(text: String, coordinates: LayoutCoordinates?, view: View, window: Window, focused: Boolean) { }

    override fun trackTableReload(uiContainer: UIContainer) { }

    override fun trackComposeDisplay() { }

    override fun trackComposeNavigationDisplay() { }

    /**
     * The custom calls are the only ones that log, because these are called directly by app code.
     */
    override fun trackCustomFull(name: String) { logCustomTrackNotPossible() }

    override fun trackCustomPartial(name: String, view: View) { logCustomTrackNotPossible() }

    override fun trackCustomArea(name: String, rect: Rect) { logCustomTrackNotPossible() }

    override fun trackStartSession() { }

    override fun trackCrossPlatformEvent(name: String, timestamp: Long?, screenshot: Bitmap?) { }

    override fun trackDialogShown(dialog: Dialog) { }

    override fun trackDialogDismissed(dialog: Dialog) { }

    override fun trackDialogEvent(motionEvent: MotionEvent) { }

    override fun trackPopupEvent(motionEvent: MotionEvent) { }

    /**
     * Shared by all three custom-track methods so they log the same warning text.
     */
    private fun logCustomTrackNotPossible() {
        DTLogger.warning("Trying to track custom event too early, tracking layer disabled (no observer)")
    }
}
