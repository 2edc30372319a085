/*
 * Reports whether an image of the given file size can fit, by delegating directly to
 * ImageRepository.canImageFit.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository

internal class CheckImageCanFitUseCase(
    private val imageRepository: ImageRepository
) : UseCase<Long, Boolean> {

    override fun start(fileSize: Long): Boolean {
        return imageRepository.canImageFit(fileSize)
    }
}
