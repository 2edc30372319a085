/*
 * Compares a given time with the provider's current time, so an equal time is neither past nor
 * future.
 */
package com.dynatrace.android.sessionreplay.core.utils

class TimeHelper(private val timeProvider: TimeProvider) {
    fun isPast(time: Long) = timeProvider.now() > time
    fun isFuture(time: Long) = time > timeProvider.now()
}
