/*
 * Declares a task that can be stopped through one parameterless call.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

internal interface StoppableTask {
    fun stop()
}
