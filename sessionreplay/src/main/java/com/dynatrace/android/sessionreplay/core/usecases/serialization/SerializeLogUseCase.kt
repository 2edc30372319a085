/*
 * Converts one Log into a JSON object holding its time and value under the keys time and value;
 * start() has no failure path and always returns Success.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.Log
import com.dynatrace.android.sessionreplay.model.Result

import org.json.JSONObject

internal class SerializeLogUseCase : UseCase<SerializeLogUseCase.Params, Result<JSONObject, Unit>> {

    class Params(
        val log: Log,
    ) : UseCase.Params()

    override fun start(params: Params): Result<JSONObject, Unit> {
        val logJson = JSONObject()
            .put("time", params.log.time)
            .put("value", params.log.value)

        return Result.Success(logJson)
    }
}
