/*
 * Use case that tells the data job repository to remove all stored jobs, taking no input and
 * returning nothing to the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.datajob

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository

internal class DeleteAllDataJobsUseCase(
    private val dataJobRepository: DataJobRepository,
) : UseCaseNoParamsNorResult {

    override fun start() {
        dataJobRepository.deleteAll()
    }
}
