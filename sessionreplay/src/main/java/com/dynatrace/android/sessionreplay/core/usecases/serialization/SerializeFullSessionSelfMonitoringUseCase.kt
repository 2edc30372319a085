/*
 * Encodes the full-session self-monitoring metrics as a compact JSON string with short keys. It
 * always returns Success, so the Unit error type is never produced here.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model.FullSessionMetrics
import com.dynatrace.android.sessionreplay.model.Result

import org.json.JSONObject

internal class SerializeFullSessionSelfMonitoringUseCase : UseCase<SerializeFullSessionSelfMonitoringUseCase.Params, Result<String, Unit>> {
    override fun start(params: Params): Result<String, Unit> {
        // Each key maps to one FullSessionMetrics field, for example slms to sessionLength and in
        // to numberOfImages; toString() hands back finished text rather than a JSONObject.
        val jsonData = JSONObject()
            .put("slms", params.fullSessionMetrics.sessionLength)
            .put("dwb", params.fullSessionMetrics.estimatedJsonSize)
            .put("iwb", params.fullSessionMetrics.totalImageWeight)
            .put("in", params.fullSessionMetrics.numberOfImages)
            .put("ibb", params.fullSessionMetrics.biggestImageWeight)
            .put("isb", params.fullSessionMetrics.smallestImageWeight)
            .toString()

        return Result.Success(jsonData)
    }

    data class Params(val fullSessionMetrics: FullSessionMetrics) : UseCase.Params()
}
