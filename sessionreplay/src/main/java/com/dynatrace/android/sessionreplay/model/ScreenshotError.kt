/*
 * Closed set of screenshot failures: a missing screenshot as a singleton, or an I/O failure
 * carrying its cause.
 */
package com.dynatrace.android.sessionreplay.model

sealed class ScreenshotError {

    object NotFound : ScreenshotError() {
        override fun toString(): String {
            return "ScreenshotError.NotFound"
        }
    }

    data class IOError(val throwable: Throwable) : ScreenshotError() {
        override fun toString(): String {
            return "ScreenshotError.IOError(throwable=$throwable)"
        }
    }
}
