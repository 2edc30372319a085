package com.dynatrace.android.sessionreplay.data.screenshots

import android.graphics.Bitmap
import com.dynatrace.android.sessionreplay.data.screenshots.hashing.ByteArrayHasher
import java.io.ByteArrayOutputStream

/**
 * Encodes a screenshot as lossy WEBP and names it by the hash of its bytes, so equal screenshots share one file.
 */
class ScreenshotInfoHelper(private val byteArrayHasher: ByteArrayHasher) {

    fun encode(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        @Suppress("DEPRECATION")
        bitmap.compress(Bitmap.CompressFormat.WEBP, QUALITY, output)
        return output.toByteArray()
    }

    fun getScreenshotInfo(image: ByteArray): ScreenshotInfo =
        ScreenshotInfo(byteArrayHasher.hash(image), image.size.toLong())

    private companion object {
        const val QUALITY = 10
    }
}
