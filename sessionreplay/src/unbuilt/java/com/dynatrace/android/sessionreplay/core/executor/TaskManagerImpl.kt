/*
 * A single shared task manager. Each task travels as a serialized Intent extra to a
 * JobIntentService. A set of observers waits to be told when the manager stops. All access to the
 * set is synchronized on the set itself.
 */
package com.dynatrace.android.sessionreplay.core.executor

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.EspressoIdlingResource
import com.dynatrace.android.sessionreplay.core.executor.services.UseCaseQueueJobIntentService
import java.util.HashSet

internal object TaskManagerImpl : TaskManager {

    private val subscribers = HashSet<TasksObserver>()

    override fun enqueueTask(appContext: Context, task: Task) {
        DTLogger.info("Enqueueing task: $task")
        val intent = Intent(appContext, UseCaseQueueJobIntentService::class.java).apply {
            // The service reads the task back under this "task" key.
            putExtra("task", task)
        }
        // Only TRACK_EVENT tasks raise the Espresso idling counter.
        if (task.type == TaskType.TRACK_EVENT) {
            EspressoIdlingResource.increment()
        }
        // JobIntentService expects the same job ID on every call for a given service class.
        JobIntentService.enqueueWork(appContext, UseCaseQueueJobIntentService::class.java, 956823457, intent)
    }

    override fun subscribe(observer: TasksObserver) {
        synchronized(subscribers) { subscribers.add(observer) }
    }

    override fun unsubscribe(observer: TasksObserver) {
        synchronized(subscribers) { subscribers.remove(observer) }
    }

    override fun stop() {
        // The set is copied while locked, and the observers are stopped after the lock is
        // released. This lets an observer unsubscribe inside its own stop without changing the
        // list being iterated.
        synchronized(subscribers) { subscribers.toList() }.forEach { it.stop() }
    }
}
