/*
 * Deletes every stored screenshot except those whose ids are in a given set. On success it passes
 * on the repository's Long result, and on any repository error it returns Unit.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository
import com.dynatrace.android.sessionreplay.model.Result

internal class DeleteAllScreenshotsUseCase(
    private val imageRepository: ImageRepository
) : UseCase<DeleteAllScreenshotsUseCase.DeleteAllScreenshotsUseCaseParams, Result<Long, Unit>> {

    override fun start(params: DeleteAllScreenshotsUseCaseParams): Result<Long, Unit> {
        // The error detail is dropped, so callers only learn that deletion failed. The default
        // exceptions set is empty and names no exceptions.
        return when (val deleteResult = imageRepository.deleteAll(params.exceptions)) {
            is Result.Success -> Result.Success(deleteResult.data)
            is Result.Error -> Result.Error(Unit)
        }
    }

    data class DeleteAllScreenshotsUseCaseParams(val exceptions: Set<String> = setOf()) : UseCase.Params()
}
