package com.dynatrace.android.sessionreplay.tracking.observer

import java.util.Date

/**
 * Neither callback carries view metadata, a mask flag or a bitmap; only the time is passed.
 */
interface LifecycleObserver {
    /**
     * The tracking library is (visible) in the Foreground.
     *
     * @param time Current time
     */
    fun onForeground(time: Date)

    /**
     * The tracking library is no longer in the Foreground.
     *
     * @param time Current time
     */
    fun onBackground(time: Date)
}
