/*
 * Builds and stores one full-session metric entry for a given session. It fetches the session's
 * metrics, serializes them to a string, and saves that string under the metrics' visitId with type
 * FULL_SESSION_METRIC. Every failure along the way is silent: a metrics error or a null
 * serialization result means nothing is saved, and no error reaches the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model.FullSessionMetrics
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeFullSessionSelfMonitoringUseCase
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringType

internal class GenerateSingleFSSelfMonitoringUseCase(
    private val getFSMetricsUseCase: GetFSMetricsUseCase,
    private val serializeFullSessionSelfMonitoringUseCase: SerializeFullSessionSelfMonitoringUseCase,
    private val saveSelfMonitoringDataUseCase: SaveSelfMonitoringDataUseCase,
) : UseCase<GenerateSingleFSSelfMonitoringUseCase.Params, Unit> {

    override fun start(params: Params) {
        when (val result = getFSMetricsUseCase.start(params.session)) {
            is Result.Error -> Unit
            is Result.Success -> {
                val fullSessionMetrics = result.data
                val fullSessionMetricsSerialized = getFullSessionMetricsSerialized(fullSessionMetrics)
                saveFullSessionMetricSelfMonitoring(fullSessionMetrics, fullSessionMetricsSerialized)
            }
        }
    }

    /**
     * A null string means serialization failed, and in that case the save use case is never
     * called.
     */
    private fun saveFullSessionMetricSelfMonitoring(fullSessionMetrics: FullSessionMetrics, fullSessionMetricsSerialized: String?) {
        if (fullSessionMetricsSerialized != null) saveSelfMonitoringDataUseCase.start(
            SaveSelfMonitoringDataUseCase.Params(
                fullSessionMetrics.visitId,
                fullSessionMetricsSerialized,
                SelfMonitoringType.FULL_SESSION_METRIC,
            ),
        )
    }

    /**
     * getOrNull turns a serialization error into null, and the save step checks for that null.
     */
    private fun getFullSessionMetricsSerialized(fullSessionMetrics: FullSessionMetrics): String? =
        serializeFullSessionSelfMonitoringUseCase.start(SerializeFullSessionSelfMonitoringUseCase.Params(fullSessionMetrics)).getOrNull()

    data class Params(val session: Session) : UseCase.Params()
}
