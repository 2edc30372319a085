/*
 * Removes stored screenshots in two steps. It first looks up the ids of active screenshots, then
 * hands those ids to the delete-all use case as its exceptions. The Long result comes from that
 * delete call.
 */
package com.dynatrace.android.sessionreplay.core.usecases.purge

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.DeleteAllScreenshotsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.GetAllActiveScreenshotIdsUseCase
import com.dynatrace.android.sessionreplay.model.Result

internal class PurgeScreenshotsUseCase(
    private val getAllActiveScreenshotIdsUseCase: GetAllActiveScreenshotIdsUseCase,
    private val deleteAllScreenshotsUseCase: DeleteAllScreenshotsUseCase
) : UseCaseNoParams<Result<Long, Unit>> {
    override fun start(): Result<Long, Unit> {
        // An error from the id lookup becomes a new Result.Error because the success types differ.
        // In that case no deletion is attempted.
        return when (val result = getAllActiveScreenshotIdsUseCase.start()) {
            is Result.Success -> deleteAllScreenshotsUseCase.start(
                DeleteAllScreenshotsUseCase.DeleteAllScreenshotsUseCaseParams(
                    exceptions = result.data
                )
            )

            is Result.Error -> Result.Error(result.error)
        }
    }
}
