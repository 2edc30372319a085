/*
 * Constants and an intent builder for the emergency-stop broadcast. The intent is bound to the
 * caller's package, so the receiver's package check accepts it.
 */
package com.dynatrace.android.sessionreplay.core.emergencystop

import android.content.Context
import android.content.Intent

internal const val EMERGENCY_STOP_ACTION = "com.dynatrace.android.sessionreplay.EMERGENCY_STOP"
internal const val EMERGENCY_STOP_KEY = "emergency_stop"
internal const val EMERGENCY_STOP_STATUS_CODE = 429
internal const val LICENSE_ERROR_STATUS_CODE = 403

/**
 * Passing enabled = true activates the stop, which disables capture.
 */
internal fun emergencyStopIntent(context: Context, enabled: Boolean): Intent {
    return Intent(EMERGENCY_STOP_ACTION).apply {
        setPackage(context.packageName)
        putExtra(EMERGENCY_STOP_KEY, enabled)
    }
}
