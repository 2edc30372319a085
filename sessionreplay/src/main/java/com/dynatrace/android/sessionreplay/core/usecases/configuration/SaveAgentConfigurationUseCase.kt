/*
 * Applies the agent's startup settings by pushing one Params set into the global logger and the
 * shared ConfigurationController, with no checks or conversion of the values. Each call to start
 * overwrites the values that the previous call stored.
 */
package com.dynatrace.android.sessionreplay.core.usecases.configuration

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.usecases.UseCase

class SaveAgentConfigurationUseCase(private val configController: ConfigurationController): UseCase<SaveAgentConfigurationUseCase.Params, Unit> {

    /**
     * Logging is switched globally through DTLogger. The remaining values go to the shared
     * controller, with beaconUrl stored as serverUrl.
     */
    override fun start(params: Params) {
        DTLogger.enableLogs(params.enableLogs)
        configController.setAppId(params.appId)
        configController.setServerUrl(params.beaconUrl)
        configController.setCertificateValidation(params.certificateValidation)
    }

    /**
     * The four fields are non-null and required, and the strings are passed on exactly as given,
     * blank ones included.
     */
    data class Params(val appId: String,
                      val beaconUrl: String,
                      val enableLogs: Boolean,
                      val certificateValidation: Boolean): UseCase.Params()
}
