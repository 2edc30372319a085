/*
 * Hashes a bitmap's raw pixel bytes with MD5 and returns the digest as a hexadecimal string.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest

object Utils {
    const val RADIX = 16

    fun md5(bitmap: Bitmap): String {
        val buffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        val byteArray = buffer.array()

        val digest = MessageDigest.getInstance("MD5")
        digest.update(byteArray, 0, byteArray.size)
        // Signum 1 keeps the digest positive, but toString drops leading zeros, so the result can
        // be shorter than 32 characters.
        return BigInteger(1, digest.digest()).toString(
            RADIX
        )
    }
}
