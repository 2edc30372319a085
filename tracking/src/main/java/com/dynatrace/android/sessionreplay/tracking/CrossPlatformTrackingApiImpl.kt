/*
 * Forwards each touch from cross-platform SDKs to ReactNativeTouchState, keeping only its masked
 * action (pointer index bits cleared), not its coordinates.
 */
package com.dynatrace.android.sessionreplay.tracking

import android.view.MotionEvent
import com.dynatrace.android.sessionreplay.tracking.trackers.ReactNativeTouchState

internal class CrossPlatformTrackingApiImpl : CrossPlatformTrackingApi {
    override fun notifyMotionEvent(motionEvent: MotionEvent) {
        ReactNativeTouchState.onMotionEvent(motionEvent.actionMasked)
    }
}
