/*
 * Declares a queue whose stop call takes a flag about pending tasks.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

internal interface StoppableTaskQueue {
    fun stop(stopPending: Boolean)
}
