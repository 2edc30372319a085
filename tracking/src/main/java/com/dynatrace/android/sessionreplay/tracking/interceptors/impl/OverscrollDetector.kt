package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

/**
 * Detects overscroll gestures on views where standard scroll listeners are not triggered
 * during overscroll.
 */
interface OverscrollDetector {
    /**
     * Observe the target view for overscroll and report state changes.
     *
     * @param onStateChanged the callback to notify on Overscroll state change
     */
    fun attach(onStateChanged: (Boolean) -> Unit)
}
