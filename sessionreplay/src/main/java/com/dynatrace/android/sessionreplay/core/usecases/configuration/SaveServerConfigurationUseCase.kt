/*
 * Copies a server-provided configuration onto the ConfigurationController, converting retention
 * minutes to milliseconds and the beacon size from kilobytes to bytes, and passes the
 * self-monitoring value through its setter.
 */
package com.dynatrace.android.sessionreplay.core.usecases.configuration

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.utils.kilobytesToBytes
import com.dynatrace.android.sessionreplay.core.utils.minutesToMillis

class SaveServerConfigurationUseCase(private val configurationController: ConfigurationController): UseCase<SaveServerConfigurationUseCase.Params, Unit> {

    override fun start(params: Params) {
        // apply runs every assignment on the single controller instance, which is the receiver of
        // all the property writes.
        configurationController.apply {
            isCaptureEnabled = params.capture
            serverId = params.serverId
            retentionTimeInMillis = retentionTimeToMillis(params.retentionTimeInMinutes)
            maxBeaconSizeInBytes = kilobytesToBytes(params.maxBeaconSizeKb)
            dataProtocolVersion = params.dataProtocolVersion
            setSelfMonitoring(params.selfMonitoring)
        }
    }

    /**
     * Zero or negative minutes mean no retention limit and give Long.MAX_VALUE; only positive
     * values go through minutesToMillis.
     */
    private fun retentionTimeToMillis(retentionTimeInMinutes: Int): Long {
        return when {
            retentionTimeInMinutes > 0 -> minutesToMillis(retentionTimeInMinutes)
            else -> Long.MAX_VALUE
        }
    }

    data class Params(val capture: Boolean,
                      val serverId: Int,
                      val retentionTimeInMinutes: Int,
                      val maxBeaconSizeKb: Int,
                      val dataProtocolVersion: Int,
                      val selfMonitoring: Int): UseCase.Params()
}
