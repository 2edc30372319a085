/*
 * Declares execution of a single Task, with nothing returned to the caller.
 */
package com.dynatrace.android.sessionreplay.core.executor

internal interface TaskExecutor {
    fun execute(task: Task)
}
