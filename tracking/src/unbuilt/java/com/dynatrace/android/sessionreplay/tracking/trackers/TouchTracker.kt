/*
 * Reports a single touch to an optional gesture observer and dates its start back from now by the
 * touch duration.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.model.TouchMetadata
import com.dynatrace.android.sessionreplay.tracking.observer.GestureObserver
import java.util.Date

class TouchTracker(private val gestureObserver: GestureObserver?) {

    fun trackTouch(systemTimestamp: Long, duration: Long, x: Int, y: Int) {
        gestureObserver ?: return
        // For example, a duration of 120 ms places the start date 120 ms before the current time.
        val startDate = Date(Date().time - duration)
        val touchMetadata = TouchMetadata(duration, x, y)
        gestureObserver.onTouch(startDate, systemTimestamp, touchMetadata)
    }
}
