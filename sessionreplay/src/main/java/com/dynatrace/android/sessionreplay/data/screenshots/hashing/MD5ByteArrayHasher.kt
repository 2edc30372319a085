/*
 * Turns a byte array into a hexadecimal string of its MD5 digest.
 */
package com.dynatrace.android.sessionreplay.data.screenshots.hashing

import java.math.BigInteger
import java.security.MessageDigest

class MD5ByteArrayHasher : ByteArrayHasher {
    /**
     * Signum 1 reads the digest as a positive number, so the base-16 text never starts with a
     * minus sign.
     */
    override fun hash(byteArray: ByteArray) =
        MessageDigest
            .getInstance(MD5_ALGORITHM)
            .apply { update(byteArray) }
            .digest()
            .let { BigInteger(1, it).toString(BASE_HEXA) }

    companion object {
        private const val MD5_ALGORITHM = "MD5"
        private const val BASE_HEXA = 16
    }
}
