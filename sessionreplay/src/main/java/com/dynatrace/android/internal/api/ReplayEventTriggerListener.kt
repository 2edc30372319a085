package com.dynatrace.android.internal.api

/**
 * [Internal] Listener notified about replay event triggers.
 */
public fun interface ReplayEventTriggerListener {

    /**
     * [Internal] Called when a replay event trigger with the given key fires.
     */
    public fun onReplayEventTrigger(triggerKey: String, timestamp: Long)
}
