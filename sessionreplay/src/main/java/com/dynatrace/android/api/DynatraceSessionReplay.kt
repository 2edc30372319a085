/*
 * Gives apps a stateless set of static entry points, also callable from Java as plain static
 * methods. Each one unwraps the public configuration wrappers and forwards the call straight to
 * SessionReplayManager.
 */
package com.dynatrace.android.api

import android.graphics.Rect
import android.view.View
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayManager

public object DynatraceSessionReplay {

    /**
     * Applies Session Replay's configuration settings.
     */
    @JvmStatic
    public fun setConfiguration(configuration: Configuration) {
        // Both settings are unwrapped to their internal core values here, so the manager never
        // sees the public wrapper types.
        SessionReplayManager.setMaskingConfiguration(configuration.maskingConfiguration.levelConfig)
        SessionReplayManager.setTransmissionMode(configuration.dataTransmissionMode.mode)
    }

    @JvmStatic
    public fun trackCustomEvent(name: String) {
        // The cast picks the View overload and sends no view, so the event carries only its name.
        SessionReplayManager.trackCustomEvent(name, null as View?)
    }

    /**
     * Tracks a custom replay event, associated to the [view]
     * and tied with the [name] provided.
     *
     * Tip: use convenient, descriptive names for your custom events.
     */
    @JvmStatic
    public fun trackCustomEvent(name: String, view: View?) {
        SessionReplayManager.trackCustomEvent(name, view)
    }

    /**
     * Tracks a custom replay event, associated to the [area]
     * and tied with the [name] provided.
     *
     * Tip: use convenient, descriptive names for your custom events.
     */
    @JvmStatic
    public fun trackCustomArea(name: String, area: Rect) {
        // This is the same manager call as trackCustomEvent, selected by the Rect overload.
        SessionReplayManager.trackCustomEvent(name, area)
    }
}
