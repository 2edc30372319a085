/*
 * Contract for enqueueing tasks and for notifying subscribed observers on stop.
 */
package com.dynatrace.android.sessionreplay.core.executor

import android.content.Context

internal interface TaskManager {
    fun enqueueTask(appContext: Context, task: Task)
    fun subscribe(observer: TasksObserver)
    fun unsubscribe(observer: TasksObserver)
    fun stop()
}
