/*
 * Stores one session image through the repository and returns its Result unchanged, so the caller
 * handles either the success or the DataError.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sessionimage

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.SessionImageRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SessionImage

internal class SaveSessionImageUseCase(private val sessionImageRepository: SessionImageRepository) :
    UseCase<SessionImage,Result<SessionImage,DataError>>{
    override fun start(sessionImage: SessionImage): Result<SessionImage,DataError> {
        // Nothing is logged or retried here.
        return sessionImageRepository.create(sessionImage)
    }
}
