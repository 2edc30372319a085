/*
 * Use case that hands a data job to the repository's create method and returns its Result
 * unchanged, so callers get either the created DataJob or a DataError.
 */
package com.dynatrace.android.sessionreplay.core.usecases.datajob

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal class SaveDataJobUseCase(
    private val dataJobRepository: DataJobRepository,
) : UseCase<SaveDataJobUseCase.SaveDataJobParams, Result<DataJob, DataError>> {
    /**
     * No mapping, retry or catching happens here, so the repository alone decides what counts as a
     * DataError.
     */
    override fun start(params: SaveDataJobParams): Result<DataJob, DataError> {
        return dataJobRepository.create(params.dataJob)
    }

    /**
     * A plain class, so equality is by identity, not by the wrapped job.
     */
    class SaveDataJobParams(val dataJob: DataJob) : UseCase.Params()
}
