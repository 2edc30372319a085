/*
 * Factory that builds the configuration use cases, each bound to the one ConfigurationController
 * given to its constructor, so every use case it produces writes into the same controller state.
 * Each method call constructs a new instance rather than returning a cached one.
 */
package com.dynatrace.android.sessionreplay.core.usecases.configuration.factories

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveAgentConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveTransmissionModeUseCase

/**
 * This reference is passed unchanged to every use case created here, so changes made through any
 * of them land on this same controller.
 */
internal class ConfigurationUseCaseFactory(
    private val configurationController: ConfigurationController,
) {
    fun saveAgentConfigurationUseCase(): SaveAgentConfigurationUseCase = SaveAgentConfigurationUseCase(configurationController)

    fun saveServerIdUseCase(): SaveServerIdUseCase = SaveServerIdUseCase(configurationController)

    fun saveServerConfigurationUseCase(): SaveServerConfigurationUseCase = SaveServerConfigurationUseCase(configurationController)

    fun saveTransmissionModeUseCase(): SaveTransmissionModeUseCase = SaveTransmissionModeUseCase(configurationController)
}
