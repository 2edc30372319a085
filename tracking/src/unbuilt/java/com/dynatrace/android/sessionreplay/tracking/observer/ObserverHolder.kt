package com.dynatrace.android.sessionreplay.tracking.observer

/**
 * A class that holds an updatable reference to a [TrackingObserver].
 */
class ObserverHolder(var observer: TrackingObserver?)
