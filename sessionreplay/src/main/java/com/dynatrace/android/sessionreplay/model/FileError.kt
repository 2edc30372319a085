/*
 * A closed set of file failures, so callers can match exhaustively on a size limit, a wrapped
 * exception or a missing path.
 */
package com.dynatrace.android.sessionreplay.model

sealed class FileError {
    data class StorageLimitReached(val fileSize: Long) : FileError() {
        override fun toString() = "FileError.StorageLimitReached(fileSize=$fileSize)"
    }

    /**
     * Keeps the generated toString, so it prints without the FileError. prefix.
     */
    data class IOError(val throwable: Throwable) : FileError()

    data class NotFound(val path: String) : FileError() {
        override fun toString() = "FileError.NotFound(path=$path)"
    }
}
