/*
 * Clears every stored session through DeleteAllSessionsUseCase, then runs PurgeScreenshotsUseCase.
 * Start takes no input and returns nothing, and the deletion always runs before the purge.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeScreenshotsUseCase

internal class CleanAllSessionsUseCaseNorResult(
    private val deleteAllSessionsUseCase: DeleteAllSessionsUseCase,
    private val purgeScreenshotsUseCase: PurgeScreenshotsUseCase
) : UseCaseNoParamsNorResult {
    override fun start() {
        deleteAllSessionsUseCase.start()
        purgeScreenshotsUseCase.start()
    }
}
