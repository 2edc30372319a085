/*
 * Holds a session's start and end times as Long values.
 */
package com.dynatrace.android.sessionreplay.core.usecases.datajob

internal class SessionTimeInfo(val startTime: Long, val endTime: Long)
