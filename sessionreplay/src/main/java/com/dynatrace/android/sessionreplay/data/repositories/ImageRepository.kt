/*
 * Keeps screenshot bytes in ImageDAO under a total byte cap, 10 MiB unless the constructor is
 * given another. save writes only ids the DAO does not already know, and only when the new size
 * still fits; deleteAll and canImageFit read the same stored total.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.ImageDAO
import com.dynatrace.android.sessionreplay.data.screenshots.ScreenshotInfo
import com.dynatrace.android.sessionreplay.model.FileError
import com.dynatrace.android.sessionreplay.model.Result

internal class ImageRepository(
    private val imageDAO: ImageDAO,
    private val maxStorageCapacityInB: Long = MAX_CAPACITY_IN_B,
) {
    fun get(imageId: String): Result<ByteArray, FileError> {
        return imageDAO.get(imageId)
    }

    fun getAll(): Result<List<ByteArray>, FileError> {
        return imageDAO.getAll()
    }

    fun save(
        screenshotInfo: ScreenshotInfo,
        image: ByteArray,
    ): Result<ScreenshotInfo, FileError> {
        val currentScreenshot = imageDAO.getInfo(screenshotInfo.id)

        // An id the DAO already has info for returns that info, without rewriting the bytes or
        // counting them against the cap again.
        return when (currentScreenshot) {
            is Result.Success -> currentScreenshot
            is Result.Error -> {
                // With the default cap of 10485760, 10000000 stored plus a 485760-byte image just
                // fits; one byte more gives StorageLimitReached.
                if ((getCurrentScreenshotsSizeInB() + screenshotInfo.size) <= maxStorageCapacityInB) {
                    imageDAO.save(
                        screenshotInfo.id,
                        image,
                    )
                } else {
                    Result.Error(FileError.StorageLimitReached(screenshotInfo.size))
                }
            }
        }
    }

    fun deleteAll(exceptions: Set<String> = setOf()): Result<Long, FileError> {
        imageDAO.deleteAll(exceptions)
        // Returns the free bytes left after deleting, not the number of bytes freed.
        return Result.Success(maxStorageCapacityInB - getCurrentScreenshotsSizeInB())
    }

    fun delete(imageId: String): Result<Boolean, FileError> {
        return Result.Success(imageDAO.delete(imageId))
    }

    /**
     * True when a file of this size fits next to the stored ones within the storage capacity.
     */
    fun canImageFit(fileSize: Long): Boolean =
        getCurrentScreenshotsSizeInB() + fileSize <= maxStorageCapacityInB

    private fun getCurrentScreenshotsSizeInB(): Long {
        // A failed size query counts as 0, so the capacity checks then treat storage as empty.
        return imageDAO.getCurrentStorageSize().getOrDefault(0)
    }

    // region companion
    companion object {
        // 10 MiB
        private const val MAX_CAPACITY_IN_B: Long = 1024 * 1024 * 10
    }
    // endregion
}
