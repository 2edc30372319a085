/*
 * Bridges window key callbacks into session replay tracking and holds no state of its own.
 */
package com.dynatrace.android.sessionreplay.core.manager.listeners

import android.view.KeyEvent
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.window.OnKeyEventListener

class ReplayOnKeyEventListener : OnKeyEventListener {
    /**
     * Every key event is forwarded to tracking unfiltered.
     */
    override fun onKeyEvent(keyEvent: KeyEvent) {
        // The tracking API is read from TrackingManager on each call rather than cached.
        TrackingManager.trackingApi.trackKeyEvent(keyEvent)
    }
}
