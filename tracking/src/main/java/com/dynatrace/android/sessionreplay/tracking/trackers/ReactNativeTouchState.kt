/*
 * Tracks a single finger-down flag from React Native touch actions and notifies one listener only
 * when the flag changes.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.view.MotionEvent

/**
 * Process-global signal whether a finger is down, fed with React Native motion event actions.
 */
internal object ReactNativeTouchState {
    /**
     * Volatile so that a write from the thread delivering motion events is seen by readers on
     * other threads.
     */
    @Volatile
    var isFingerDown = false
        private set

    @Volatile
    private var listener: ((Boolean) -> Unit)? = null

    fun setListener(listener: ((Boolean) -> Unit)?) {
        this.listener = listener
    }

    /**
     * `actionMasked` is an `android.view.MotionEvent` action constant
     * (ACTION_DOWN=0, ACTION_CANCEL=3, ACTION_UP=1). Other actions (MOVE, pointer-count
     * transitions, etc.) are ignored.
     */
    fun onMotionEvent(actionMasked: Int) {
        val down =
            when (actionMasked) {
                MotionEvent.ACTION_DOWN -> true
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> false
                else -> return
            }
        // Repeated DOWNs or UPs are absorbed here, so the listener sees strict alternation. For
        // example, DOWN, DOWN, UP yields true and then false.
        if (down == isFingerDown) return
        isFingerDown = down
        listener?.invoke(down)
    }

    /** Clears all state. */
    internal fun reset() {
        isFingerDown = false
        listener = null
    }
}
