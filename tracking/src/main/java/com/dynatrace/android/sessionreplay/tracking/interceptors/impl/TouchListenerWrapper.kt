/*
 * Puts a new touch listener in front of a view's existing one, so adding observation does not
 * displace the listener already set.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.MotionEvent
import android.view.View

internal class TouchListenerWrapper(
    private val listener: View.OnTouchListener,
    private val wrappedListener: View.OnTouchListener?,
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Call both listeners — do NOT short-circuit
        val listenerHandled = listener.onTouch(v, event)
        // A missing wrapped listener counts as not handled.
        val wrappedListenerHandled = wrappedListener?.onTouch(v, event) ?: false

        // Return true if either handled the event
        return listenerHandled || wrappedListenerHandled
    }
}
