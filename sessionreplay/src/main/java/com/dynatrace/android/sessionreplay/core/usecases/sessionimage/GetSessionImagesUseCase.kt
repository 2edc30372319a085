/*
 * Fetches the session images stored for one visit id from the repository. A repository error is
 * logged and turned into an empty list, so callers always get a list back.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sessionimage

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.SessionImageRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SessionImage

internal class GetSessionImagesUseCase(private val sessionImageRepository: SessionImageRepository) :
    UseCase<String, List<SessionImage>> {
    override fun start(visitId: String): List<SessionImage> {
        return when (val result: Result<List<SessionImage>, DataError> =
            sessionImageRepository.getByVisitId(visitId)) {
            is Result.Success -> result.data
            is Result.Error -> {
                DTLogger.error("Error getting images for session $visitId: ${result.error}")
                // Callers cannot tell a failed read from a visit that has no images, because both
                // give an empty list.
                emptyList()
            }
        }
    }
}
