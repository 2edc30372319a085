/*
 * Stores screenshot bytes as one file per id, named by the id, in a folder under the app's files
 * directory. Tmp uses the tmp folder and Final uses the screenshots folder. Each public method is
 * synchronized on its own instance, so a Tmp and a Final object do not block each other. Each
 * method reaches the folder through getDirectory, which creates it on first use.
 */
package com.dynatrace.android.sessionreplay.data.daos.localstorage

import android.content.Context
import com.dynatrace.android.sessionreplay.data.daos.ImageDAO
import com.dynatrace.android.sessionreplay.data.screenshots.ScreenshotInfo
import com.dynatrace.android.sessionreplay.model.FileError
import com.dynatrace.android.sessionreplay.model.Result
import java.io.File
import java.io.IOException

internal sealed class LocalStorageImageDAO(
    private val screenshotPath: String,
) : ImageDAO {
    companion object {
        /**
         * The leading slash lets these be appended straight to filesDir.absolutePath, giving for
         * example filesDir plus /screenshots.
         */
        private const val SCREENSHOTS_FOLDER = "/screenshots"
        private const val TMP_FOLDER = "/tmp"
    }

    internal class Tmp(appContext: Context) : LocalStorageImageDAO(appContext.filesDir.absolutePath + TMP_FOLDER)
    internal class Final(appContext: Context) :
        LocalStorageImageDAO(appContext.filesDir.absolutePath + SCREENSHOTS_FOLDER)

    @Synchronized
    override fun getCurrentStorageSize(): Result<Long, FileError> {
        /**
         * Only regular files are summed and subfolders are not entered; a null listing leaves the
         * size at 0.
         */
        var size = 0L
        getDirectory().listFiles()?.forEach { file ->
            if (file.isFile) {
                size += file.length()
            }
        }
        return Result.Success(size)
    }

    @Synchronized
    override fun getInfo(id: String): Result<ScreenshotInfo, FileError> {
        val screenshotFile = File(getDirectory(), id)
        return if (screenshotFile.exists()) {
            Result.Success(ScreenshotInfo(id, screenshotFile.length()))
        } else {
            Result.Error(FileError.NotFound(screenshotFile.path))
        }
    }

    @Synchronized
    override fun get(id: String): Result<ByteArray, FileError> {
        val screenshotFile = File(getDirectory(), id)
        // If readBytes throws after the exists check passes, the result is IOError rather than
        // NotFound.
        return try {
            if (screenshotFile.exists()) {
                Result.Success(screenshotFile.readBytes())
            } else {
                Result.Error(FileError.NotFound(screenshotFile.path))
            }
        } catch (e: IOException) {
            Result.Error(FileError.IOError(e))
        }
    }

    @Synchronized
    override fun getAll(): Result<List<ByteArray>, FileError> {
        val imageList: MutableList<ByteArray> = mutableListOf()

        return try {
            // A null listing makes the elvis return NotFound from the whole function. Files are
            // read in the order listFiles gives, and one unreadable file fails the call with
            // IOError.
            getDirectory().listFiles()?.forEach { file ->
                imageList.add(file.readBytes())
            } ?: return Result.Error(FileError.NotFound("Error retrieving images from directory"))
            Result.Success(imageList)
        } catch (e: IOException) {
            Result.Error(FileError.IOError(e))
        }
    }

    @Synchronized
    override fun save(
        id: String,
        bytes: ByteArray,
    ): Result<ScreenshotInfo, FileError> {
        val screenshotFile = File(getDirectory(), id)
        return try {
            // writeBytes replaces any file already stored under this id, and the reported size is
            // read back from disk.
            screenshotFile.writeBytes(bytes)
            Result.Success(ScreenshotInfo(id, screenshotFile.length()))
        } catch (e: IOException) {
            Result.Error(FileError.IOError(e))
        }
    }

    @Synchronized
    override fun delete(id: String): Boolean {
        // Returns false when no file has this id or deletion fails, with no error detail.
        return File(getDirectory(), id).delete()
    }

    @Synchronized
    override fun deleteAll(exceptions: Set<String>): Result<Long, FileError> {
        var totalSizeDeleted = 0L
        if (exceptions.isEmpty()) {
            getDirectory().listFiles().forEach {
                // Each length is read before the delete, because a removed file reports length 0.
                totalSizeDeleted += it.length()
                it.delete()
            }
        } else {
            // Files are matched by name, which is the id. For example, files a (100 bytes) and b
            // (50 bytes) with exceptions {"b"} delete only a and return 100.
            getDirectory().listFiles()
                .filter { !exceptions.contains(it.name) }
                .forEach {
                    totalSizeDeleted += it.length()
                    it.delete()
                }
        }
        return Result.Success(totalSizeDeleted)
    }

    /**
     * Builds a new File on every call and runs mkdirs when the folder is missing, so a folder
     * removed from outside is recreated on next use; the result of mkdirs is ignored.
     */
    private fun getDirectory(): File {
        return File(screenshotPath).also { if (!it.exists()) it.mkdirs() }
    }
}
