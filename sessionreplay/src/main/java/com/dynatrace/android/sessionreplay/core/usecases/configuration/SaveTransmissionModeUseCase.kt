/*
 * Use case that copies a caller-chosen transmission mode into the shared configuration controller
 * by a single property assignment, returning nothing.
 */
package com.dynatrace.android.sessionreplay.core.usecases.configuration

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.configuration.TransmissionMode
import com.dynatrace.android.sessionreplay.core.usecases.UseCase

internal class SaveTransmissionModeUseCase(
    private val configController: ConfigurationController,
) : UseCase<SaveTransmissionModeUseCase.Params, Unit> {

    override fun start(params: Params) {
        // The value goes to the controller's setter as given, with no check against the current
        // mode here.
        configController.transmissionMode = params.transmissionMode
    }

    /**
     * As a data class, Params compares and hashes by its transmission mode.
     */
    data class Params(
        val transmissionMode: TransmissionMode,
    ) : UseCase.Params()
}
