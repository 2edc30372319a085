/*
 * Runs tasks on the main dispatcher after a delay, and can cancel the previously launched
 * cancellable task so that only the latest of a quick series of calls runs.
 */
package com.dynatrace.android.internal.api.compose.handler

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class CoroutineHandler : CoroutineScope {
    private companion object {
        const val DEFAULT_DELAY_MILLIS: Long = 300
    }

    private var currentJob: Job? = null

    override val coroutineContext: CoroutineContext
        get() {
            // Each access builds a new Job, so coroutines launched from this scope do not share a
            // parent job.
            return Dispatchers.Main + Job()
        }

    fun launchWithDelay(delay: Int, cancellable: Boolean = false, task: () -> Unit): Job =
        launchWithDelay(delay.toLong(), cancellable, task = task)

    /**
     * With sync, the task runs on the main thread right after the delay, without a further dispatch.
     */
    fun launchWithDelay(delay: Long = DEFAULT_DELAY_MILLIS, cancellable: Boolean = false, sync: Boolean = false, task: () -> Unit): Job {
        // Only jobs launched with cancellable set are stored in currentJob, so a non-cancellable
        // launch is never cancelled by a later call.
        if (cancellable) {
            currentJob?.cancel()
        }
        val job = launch(if (sync) Dispatchers.Main.immediate else Dispatchers.Main) {
            delay(delay)
            task.invoke()
        }
        if (cancellable) {
            currentJob = job
        }
        return job
    }
}
