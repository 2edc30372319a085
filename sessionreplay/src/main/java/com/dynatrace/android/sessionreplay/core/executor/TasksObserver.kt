/*
 * Callback the task manager calls on each subscriber when stopping.
 */
package com.dynatrace.android.sessionreplay.core.executor

internal interface TasksObserver {
    fun stop()
}
