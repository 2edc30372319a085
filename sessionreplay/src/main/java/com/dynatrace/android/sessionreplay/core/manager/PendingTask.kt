/*
 * Holds a queued task, its id, and whether it was delivered.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.executor.Task

internal class PendingTask(val task: Task, val taskId: Int, var sent: Boolean)
