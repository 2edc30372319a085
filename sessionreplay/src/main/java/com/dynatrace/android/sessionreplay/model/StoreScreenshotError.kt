package com.dynatrace.android.sessionreplay.model

/**
 * Each toString starts with "ScreenshotError." rather than this class's name, so logs show the
 * parent name.
 */
internal sealed class StoreScreenshotError : ScreenshotError() {
    /**
     * Not enough space on disk even after freeing up
     */
    data class NotEnoughSpaceAfterFreeUp(val fileSize: Long) : StoreScreenshotError() {
        override fun toString(): String = "ScreenshotError.NotEnoughSpaceAfterPurge(fileSize=$fileSize)"
    }

    /**
     * Freeing up disk space failed
     */
    object PurgeError : StoreScreenshotError() {
        /**
         * A single shared instance with no data, so every PurgeError value is the same object.
         */
        override fun toString(): String = "ScreenshotError.PurgeError"
    }

    /**
     * Screenshot limit has been reached
     */
    data class SaveLimitReached(val fileSize: Long) : StoreScreenshotError() {
        override fun toString(): String = "ScreenshotError.SaveLimitReached(fileSize=$fileSize)"
    }

    /**
     * Cannot store screenshot on disk
     */
    data class SaveError(val throwable: Throwable? = null) : StoreScreenshotError() {
        override fun toString(): String = "ScreenshotError.SaveError(throwable=$throwable)"
    }
}
