/*
 * Writes only the server id from Params to the ConfigurationController, leaving every other
 * configuration value as it was.
 */
package com.dynatrace.android.sessionreplay.core.usecases.configuration

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.usecases.UseCase

class SaveServerIdUseCase(private val configController: ConfigurationController): UseCase<SaveServerIdUseCase.Params, Unit> {

    override fun start(params: Params) {
        configController.serverId = params.serverId
    }

    data class Params(val serverId: Int): UseCase.Params()
}
