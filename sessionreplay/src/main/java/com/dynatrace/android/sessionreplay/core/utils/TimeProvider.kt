/*
 * Reads the current time in epoch milliseconds through a replaceable interface.
 */
package com.dynatrace.android.sessionreplay.core.utils

interface TimeProvider {
    fun now(): Long
}

class SystemTimeProvider : TimeProvider {
    override fun now(): Long = System.currentTimeMillis()
}
