package com.dynatrace.android.sessionreplay.core.observer

import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver

/**
 * Provider object, that is responsible for sharing instance of TrackingObserver
 */
internal class TrackingObserverProvider {

    /**
     * Must be assigned before the first read, or the read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var trackingObserver: TrackingObserver
}
