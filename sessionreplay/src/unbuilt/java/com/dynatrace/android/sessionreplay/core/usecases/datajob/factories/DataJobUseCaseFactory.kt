/*
 * Factory that creates the data job use cases for reading, saving, deleting one job and deleting
 * all jobs, all wired to the single DataJobRepository given at construction. Each call builds a
 * fresh use case object.
 */
package com.dynatrace.android.sessionreplay.core.usecases.datajob.factories

import com.dynatrace.android.sessionreplay.core.usecases.datajob.DeleteAllDataJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.DeleteDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.GetDataJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.SaveDataJobUseCase
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository

/**
 * Every use case returned by this factory shares this one repository instance.
 */
internal class DataJobUseCaseFactory(
    private val dataJobRepository: DataJobRepository,
) {

    fun getDataJobUseCase(): GetDataJobsUseCase = GetDataJobsUseCase(dataJobRepository)

    fun saveDataJobUseCase(): SaveDataJobUseCase = SaveDataJobUseCase(dataJobRepository)

    fun deleteDataJobUseCase(): DeleteDataJobUseCase = DeleteDataJobUseCase(dataJobRepository)

    fun deleteAllDataJobsUseCase(): DeleteAllDataJobsUseCase = DeleteAllDataJobsUseCase(dataJobRepository)
}
