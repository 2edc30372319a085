/*
 * Every call to start returns Result.Success wrapping a newly created JSONObject, so callers never
 * get the Unit error branch from this use case.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import org.json.JSONObject

internal class SerializeSessionUseCase : UseCase<SerializeSessionUseCase.SerializeSessionParams, Result<JSONObject, Unit>> {
    override fun start(params: SerializeSessionParams): Result<JSONObject, Unit> {
        return Result.Success(JSONObject())
    }

    /**
     * Params wrap the Session that is passed to start.
     */
    class SerializeSessionParams(
        val session: Session
    ) : UseCase.Params()
}
