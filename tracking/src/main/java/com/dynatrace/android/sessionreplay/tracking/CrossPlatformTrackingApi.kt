package com.dynatrace.android.sessionreplay.tracking

import android.view.MotionEvent

/**
 * Raw touches fed by cross-platform SDKs.
 */
interface CrossPlatformTrackingApi {
    fun notifyMotionEvent(motionEvent: MotionEvent)
}
