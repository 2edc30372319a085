/*
 * Turns session-replay capture off when a broadcast carries a set emergency-stop flag, and back on
 * when the flag is clear or missing. When the stop is activated it also stops the lifecycle
 * handler, if one was given.
 */
package com.dynatrace.android.sessionreplay.core.emergencystop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.manager.LifecycleHandler

internal class EmergencyStopBroadcastReceiver(
    private val configController: ConfigurationController,
    private val lifecycleHandler: LifecycleHandler? = null
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A null package or another app's package fails this check, so such broadcasts change
        // nothing.
        if (intent.`package` != context.packageName) return
        // A missing extra reads as false, which re-enables capture.
        val isEmergencyStopActivated = intent.getBooleanExtra(EMERGENCY_STOP_KEY, false)
        val captureEnabled = !isEmergencyStopActivated
        configController.isCaptureEnabled = captureEnabled
        if (isEmergencyStopActivated) {
            lifecycleHandler?.stop()
        }
        DTLogger.info("New capture configuration value: $captureEnabled")
    }
}
