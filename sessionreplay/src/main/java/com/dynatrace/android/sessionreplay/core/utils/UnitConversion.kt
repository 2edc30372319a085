/*
 * Converts between kilobytes and bytes with a factor of 1024, and minutes to milliseconds.
 */
package com.dynatrace.android.sessionreplay.core.utils

private const val ONE_KB_IN_BYTES = 1024

private const val ONE_MIN_TO_MS = 60 * 1000L

internal fun kilobytesToBytes(sizeKb: Int): Int = sizeKb * ONE_KB_IN_BYTES

/**
 * Integer division truncates: 1500 bytes gives 1.
 */
internal fun bytesToKilobytes(sizeInBytes: Int): Int = sizeInBytes / ONE_KB_IN_BYTES

internal fun minutesToMillis(time: Int) = time * ONE_MIN_TO_MS
