/*
 * Runs only the last of a burst of calls. Each debounce cancels the pending task and schedules the
 * block on a one-thread timer, which hands it to the executor (the main thread by default). A test
 * idling counter rises once per schedule and falls once, on cancel or on execution.
 */
package com.dynatrace.android.sessionreplay.tracking.utils

import com.dynatrace.android.sessionreplay.tracking.helpers.DynatraceTestIdlingResource

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class Debouncer(private val executor: Executor = MainThreadExecutor()) {

    private val scheduledExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    private var pendingRunnable: ScheduledFuture<*>? = null

    @Synchronized
    fun debounce(delay: Long, block: () -> Unit) {
        cancel()
        DynatraceTestIdlingResource.increment("Debouncer: execute")
        pendingRunnable = scheduledExecutor.schedule({ execute(block) }, delay, TimeUnit.MILLISECONDS)
    }

    private fun execute(block: () -> Unit) {
        executor.execute {
            block()
        }
        DynatraceTestIdlingResource.decrement("Debouncer: end execute")
    }

    private fun cancel() {
        // cancel(false) returns false once the task has started, and execute then does the
        // decrement, so each increment is matched exactly once.
        val cancelled = pendingRunnable?.cancel(false) ?: false
        pendingRunnable = null
        if(cancelled) {
            DynatraceTestIdlingResource.decrement("Debouncer: cancel")
        }
    }
}
