/*
 * Turns raw touch events on one view into overscroll start/end callbacks by feeding each event to
 * a new OverscrollGestureTracker.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View

/**
 * [OverscrollDetector] backed by [OverscrollGestureTracker] for a generic [android.view.View].
 *
 * Installs a passive touch observer on every [attach] call, keeping the view's registered
 * touch listener in the chain.
 */
internal open class ViewOverscrollDetector(private val view: View) : OverscrollDetector {

    override fun attach(onStateChanged: (isOverscrolling: Boolean) -> Unit) {
        val tracker = OverscrollGestureTracker(view, onStateChanged = onStateChanged)
        view.setOnTouchListener(
            TouchListenerWrapper(
                View.OnTouchListener { _, event ->
                    tracker.onTouch(event)
                    // Returning false leaves the handled result to the previously registered
                    // listener, if any, through TouchListenerWrapper.
                    false
                },
                TouchListenerRegistry.get(view),
            ),
        )
    }
}
