/*
 * A no-op motion-event sink that TrackingManager exposes until init replaces it.
 */
package com.dynatrace.android.sessionreplay.tracking

import android.view.MotionEvent

internal class UninitializedCrossPlatformTrackingApiImpl : CrossPlatformTrackingApi {
    override fun notifyMotionEvent(motionEvent: MotionEvent) {
    }
}
