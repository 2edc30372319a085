/*
 * Public entry points that pass session replay configuration, custom events and custom areas
 * straight to SessionReplayManager, with no state of their own.
 */
package com.dynatrace.android.api

import android.graphics.Rect
import android.view.View

import com.dynatrace.android.sessionreplay.core.manager.SessionReplayManager

object DynatraceSessionReplay {

    @JvmStatic
    fun setConfiguration(configuration: Configuration) {
        // Only the masking level config and the transmission mode are taken from the
        // configuration.
        SessionReplayManager.setMaskingConfiguration(configuration.maskingConfiguration.levelConfig)
        SessionReplayManager.setTransmissionMode(configuration.dataTransmissionMode.mode)
    }

    @JvmStatic
    fun trackCustomEvent(name: String) {
        SessionReplayManager.trackCustomEvent(name, null)
    }

    @JvmStatic
    fun trackCustomEvent(name: String, view: View?) {
        SessionReplayManager.trackCustomEvent(name, view)
    }

    @JvmStatic
    fun trackCustomArea(name: String, area: Rect) {
        // Uses the same manager method name as the view overloads, but passes a Rect as the second
        // argument.
        SessionReplayManager.trackCustomEvent(name, area)
    }
}
