/*
 * Declares callbacks for raw touches and for recognized gestures, each stamped with a Date.
 * Neither callback carries a bitmap, view metadata or masking flag.
 */
package com.dynatrace.android.sessionreplay.tracking.observer

import com.dynatrace.android.sessionreplay.tracking.model.GestureMetadata
import com.dynatrace.android.sessionreplay.tracking.model.TouchMetadata
import java.util.Date

interface GestureObserver {
    fun onTouch(
        time: Date,
        systemTimestamp: Long,
        touchMetadata: TouchMetadata
    )

    fun onGesture(
        time: Date,
        gestureMetadata: GestureMetadata
    )
}
