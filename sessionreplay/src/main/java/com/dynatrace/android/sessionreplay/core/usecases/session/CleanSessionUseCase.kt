/*
 * Removes one session by visit id through DeleteSessionUseCase, then runs PurgeScreenshotsUseCase
 * without passing it that id.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeScreenshotsUseCase

internal class CleanSessionUseCase(
    private val deleteSessionUseCase: DeleteSessionUseCase,
    private val purgeScreenshotsUseCase: PurgeScreenshotsUseCase
) : UseCase<CleanSessionUseCase.Params, Unit> {
    override fun start(params: Params) {
        deleteSessionUseCase.start(DeleteSessionUseCase.Params(params.visitId))
        purgeScreenshotsUseCase.start()
    }

    /**
     * This overload wraps visitId in Params, so both entry points run the same delete-then-purge
     * sequence.
     */
    fun start(visitId: String) = start(Params(visitId))

    class Params(val visitId: String) : UseCase.Params()
}
