/*
 * Bundle keys under which a message carries a task and its numeric id.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

internal object MessengerDataKeys {
    const val TASK_ID = "taskId"
    const val TASK = "task"
}
