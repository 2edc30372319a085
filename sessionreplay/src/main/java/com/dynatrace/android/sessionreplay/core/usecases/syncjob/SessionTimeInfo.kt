/*
 * Pairs a session chunk's start and end times, in epoch milliseconds.
 */
package com.dynatrace.android.sessionreplay.core.usecases.syncjob

data class SessionTimeInfo(val startTime: Long, val endTime: Long)
