/*
 * Holds a single compile-time debug flag, fixed to false here.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

object TrackingConfig {
    const val isDebug = false
}
