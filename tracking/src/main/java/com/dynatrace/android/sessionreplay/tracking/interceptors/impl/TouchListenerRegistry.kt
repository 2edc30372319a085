package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache

/**
 * Keeps the app's own touch listener per view, so overscroll detectors can chain it.
 */
internal object TouchListenerRegistry {
    private val listeners = InterceptionCache<View, View.OnTouchListener>()

    fun add(view: View, listener: View.OnTouchListener) {
        listeners[view] = listener
        view.setOnTouchListener(listener)
    }

    fun get(view: View): View.OnTouchListener? = listeners[view]
}
