package com.dynatrace.android.sessionreplay.core.executor

import android.content.Context
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.DynatraceTestIdlingResource
import com.dynatrace.android.sessionreplay.core.manager.MainToSecondaryProcessCommunicator

/**
 * Hands every task to the secondary process, which runs the tasks one after the other. A tracking task keeps
 * the idling resource busy until the secondary process reports it done.
 */
internal object SecondaryProcessTaskManager : TaskManager {

    private val subscribers = HashSet<TasksObserver>()

    override fun enqueueTask(appContext: Context, task: Task) {
        DTLogger.info("Enqueueing task: $task")
        if (task.type == TaskType.TRACK_EVENT) {
            DynatraceTestIdlingResource.increment("Tracking task enqueued")
        }
        MainToSecondaryProcessCommunicator.forwardTaskToSecondary(task)
    }

    override fun subscribe(observer: TasksObserver) {
        subscribers.add(observer)
    }

    override fun unsubscribe(observer: TasksObserver) {
        subscribers.remove(observer)
    }

    override fun stop() {
        subscribers.forEach { it.stop() }
    }
}
