/*
 * Compresses a bitmap to WEBP bytes on the IO dispatcher rather than on the caller's thread.
 */
package com.dynatrace.android.sessionreplay.core.utils

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream
import java.io.Serializable

import kotlinx.coroutines.withContext

internal class BitmapEncoder(
    private val dispatchersWrapper: DispatchersWrapper,
) : Serializable {
    companion object {
        /**
         * A low quality on the 0–100 scale keeps payloads small at the cost of image fidelity.
         */
        private const val QUALITY = 10
    }

    suspend fun encode(bitmap: Bitmap): ByteArray = withContext(dispatchersWrapper.ioDispatcher) {
        val baos = ByteArrayOutputStream()
        @Suppress("DEPRECATION")
        bitmap.compress(Bitmap.CompressFormat.WEBP, QUALITY, baos)
        return@withContext baos.toByteArray()
    }
}
