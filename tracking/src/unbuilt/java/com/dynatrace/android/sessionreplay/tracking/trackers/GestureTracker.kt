/*
 * Wraps a list of touch checkpoints as gesture metadata and reports it to an optional gesture
 * observer.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.model.CheckpointMetadata
import com.dynatrace.android.sessionreplay.tracking.model.GestureMetadata
import com.dynatrace.android.sessionreplay.tracking.observer.GestureObserver
import java.util.Date

class GestureTracker(private val gestureObserver: GestureObserver?) {

    fun trackGesture(checkpoints: List<CheckpointMetadata>) {
        // With no observer or no checkpoints nothing is reported, which also keeps first() from
        // throwing on an empty list.
        if (gestureObserver == null || checkpoints.isEmpty()) return
        val time = Date(checkpoints.first().time)
        val gestureMetadata = GestureMetadata(checkpoints)
        gestureObserver.onGesture(time, gestureMetadata)
    }
}
