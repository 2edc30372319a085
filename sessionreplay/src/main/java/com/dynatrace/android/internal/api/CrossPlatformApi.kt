/*
 * Gives cross-platform agents static hooks. Events with an optional timestamp and screenshot go
 * straight to SessionReplayManager. Trigger listeners are adapted into plain Kotlin callbacks for
 * the tracking configuration API, and the adapter map links each listener to its callback so a
 * later unregister can hand back the same callback object.
 */
package com.dynatrace.android.internal.api

import android.graphics.Bitmap
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayManager
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import java.util.WeakHashMap

/**
 * Set of configurations available for the different Dynatrace cross-platform agents.
 */
public object CrossPlatformApi {
    /**
     * Weak keys let an entry disappear once the listener is no longer referenced elsewhere.
     */
    private val listenerAdapters = WeakHashMap<ReplayEventTriggerListener, ((String, Long) -> Unit)>()

    /**
     * [Internal] Used to track events for cross-platform frameworks.
     */
    @JvmStatic
    public fun trackCrossPlatformEvent(name: String, timestamp: Long?, screenshot: Bitmap?) {
        SessionReplayManager.trackCrossPlatformEvent(name, timestamp, screenshot)
    }

    /**
     * [Internal] Registers a listener that is notified about replay event triggers.
     */
    @JvmStatic
    public fun registerReplayEventTriggerListener(listener: ReplayEventTriggerListener) {
        val callback: (String, Long) -> Unit = { triggerKey, timestamp ->
            listener.onReplayEventTrigger(triggerKey, timestamp)
        }
        listenerAdapters[listener] = callback
        TrackingManager.configurationApi.registerReplayEventTriggerCallback(callback)
    }

    /**
     * [Internal] Unregisters a previously registered replay event trigger listener.
     */
    @JvmStatic
    public fun unregisterReplayEventTriggerListener(listener: ReplayEventTriggerListener) {
        // A listener that was never registered, or was already removed, returns here without
        // touching the configuration API.
        val adapter = listenerAdapters.remove(listener) ?: return

        // A new lambda wrapping the same listener would be a different object, so the stored one
        // is passed.
        TrackingManager.configurationApi.unregisterReplayEventTriggerCallback(adapter)
    }

    /**
     * Enables or disables UI change tracking for the ReactNative agent.
     */
    @JvmStatic
    public fun setReactNativeUiChangeTrackingEnabled(enabled: Boolean) {
        SessionReplayManager.setReactNativeUiChangeTrackingEnabled(enabled)
    }
}
