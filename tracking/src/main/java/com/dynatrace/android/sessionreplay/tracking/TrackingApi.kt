/*
 * Declares the calls that report user actions and screen changes to session replay tracking. These
 * cover scrolls, raw motion and key events, drawer state, Compose checked changes and text input,
 * and list reloads. They also cover custom screenshots for the whole screen, one view or one
 * rectangle, plus session start, dialog and popup events, and events from cross-platform layers.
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

interface TrackingApi {
    // tracking
    fun trackScroll(uiContainer: UIContainer, deltaX: Int = 0, deltaY: Int = 0)

    fun trackWindowEvent(motionEvent: MotionEvent)

    fun trackKeyEvent(keyEvent: KeyEvent)

    fun trackNavigationDrawerOpened(uiContainer: UIContainer)
    fun trackNavigationDrawerClosed(uiContainer: UIContainer)

    fun trackCompoundChange(
            value: Boolean, uiComposeView: UIComposeView
    )

    fun trackInputKeystroke(text: String, coordinates: LayoutCoordinates, view: View, window: Window)
    /**
     * Unlike trackInputKeystroke, coordinates may be null here. The focused flag tells gaining
     * focus apart from losing it.
     */
    fun trackInputFocus(text: String, coordinates: LayoutCoordinates?, view: View, window: Window, focused: Boolean)
    fun trackTableReload(uiContainer: UIContainer)
    fun trackComposeDisplay()
    fun trackComposeNavigationDisplay()
    fun trackCustomFull(name: String)
    fun trackCustomPartial(
            name: String,
            view: View
    )

    fun trackCustomArea(name: String, rect: Rect)
    fun trackStartSession()

    fun trackDialogShown(dialog: Dialog)
    fun trackDialogDismissed(dialog: Dialog)
    /**
     * Timestamp and screenshot are optional, so callers may send a named event alone.
     */
    fun trackCrossPlatformEvent(name: String, timestamp: Long?, screenshot: Bitmap?)
    fun trackDialogEvent(motionEvent: MotionEvent)
    fun trackPopupEvent(motionEvent: MotionEvent)
}
