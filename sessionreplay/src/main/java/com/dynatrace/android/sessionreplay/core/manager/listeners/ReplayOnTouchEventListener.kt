/*
 * Bridges window touch callbacks into session replay tracking and holds no state of its own.
 */
package com.dynatrace.android.sessionreplay.core.manager.listeners

import android.view.MotionEvent
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.window.OnTouchEventListener

class ReplayOnTouchEventListener : OnTouchEventListener {
    /**
     * Every window touch event is forwarded to tracking unfiltered.
     */
    override fun onTouchEvent(motionEvent: MotionEvent) {
        // Touches go to trackWindowEvent, and the API is read from TrackingManager on every call.
        TrackingManager.trackingApi.trackWindowEvent(motionEvent)
    }
}
