/*
 * Clears stored data on stop, as chosen by the StopCleanConfig in Params: all data, only the
 * session of the current visit, or nothing. Params carries the config and an optional visit id.
 */
package com.dynatrace.android.sessionreplay.core.usecases.flow

import com.dynatrace.android.sessionreplay.core.manager.StopCleanConfig
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CleanAllDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CleanSessionUseCase
import java.io.Serializable

internal class StopFlow(
    private val cleanAllDataUseCase: CleanAllDataUseCase,
    private val cleanSessionUseCase: CleanSessionUseCase
) : UseCase<StopFlow.Params, Unit> {

    override fun start(params: Params) {
        when (params.cleanConfig) {
            StopCleanConfig.ALL -> cleanAllDataUseCase.start()
            StopCleanConfig.CURRENT -> {
                // CURRENT with a null visit id cleans nothing, which is the same result as NONE.
                params.currentVisitId?.let { currentVisitId ->
                    cleanSessionUseCase.start(currentVisitId)
                }
            }
            StopCleanConfig.NONE -> { /* do nothing */ }
        }
    }

    /**
     * Params is Serializable, so any field added here must also be serializable for instances to
     * serialize.
     */
    data class Params(
        val cleanConfig: StopCleanConfig,
        val currentVisitId: String?
    ) : Serializable
}
