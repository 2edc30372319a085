package com.dynatrace.android.sessionreplay.core.utils

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.WEBP

import java.io.ByteArrayOutputStream
import java.io.Serializable

/**
 * Wrap and encode a [Bitmap] object
 * as a [ByteArray] at an object's instantiation
 * in order to make it serializable.
 */
internal class BitmapWrapper(bitmap: Bitmap) : Serializable {

    /**
     * Encoding runs once in the constructor and the Bitmap is not kept, so later changes to it are
     * not reflected.
     */
    private val bytes: ByteArray = encodeBitmap(bitmap)
    val byteArray: ByteArray get() = bytes

    private fun encodeBitmap(bitmap: Bitmap): ByteArray {
        ByteArrayOutputStream().also { byteOutputStream ->
            bitmap.compress(WEBP, QUALITY, byteOutputStream)
            return byteOutputStream.toByteArray()
        }
    }

    companion object {
        /**
         * This is lossy WEBP at quality 10 on a 0 to 100 scale.
         */
        private const val QUALITY = 10
    }
}
