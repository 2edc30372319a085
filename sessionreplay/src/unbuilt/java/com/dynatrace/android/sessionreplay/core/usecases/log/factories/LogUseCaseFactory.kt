/*
 * Builds the two log use cases around one shared log repository. Each call returns a new instance.
 */
package com.dynatrace.android.sessionreplay.core.usecases.log.factories

import com.dynatrace.android.sessionreplay.core.usecases.log.GetLogsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.data.repositories.LogRepository

internal class LogUseCaseFactory(private val logRepository: LogRepository) {
    fun saveLogUseCase() = SaveLogUseCase(logRepository)
    fun getLogsByVisitIdUseCase() = GetLogsByVisitIdUseCase(logRepository)
}
