/*
 * Numeric codes sent through the messenger client; STOP is 1.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

internal enum class MessengerCodes(val code: Int) {
    STOP(1)
}
