/*
 * Forwards a cross-platform event, with its optional timestamp and screenshot, unchanged to
 * SessionReplayManager.
 */
package com.dynatrace.android.internal.api

import android.graphics.Bitmap

import com.dynatrace.android.sessionreplay.core.manager.SessionReplayManager

object CrossPlatformApi {
    @JvmStatic
    fun trackCrossPlatformEvent(name: String, timestamp: Long?, screenshot: Bitmap?) {
        SessionReplayManager.trackCrossPlatformEvent(name, timestamp, screenshot)
    }
}
