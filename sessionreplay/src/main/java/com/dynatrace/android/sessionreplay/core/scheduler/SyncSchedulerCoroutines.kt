/*
 * Runs a repeating coroutine that enqueues a flow scheduler task for the current visit through the
 * task manager every 30 seconds. startSync gets a context and scope from the context executor and
 * stores the launched loop in repeatJob. stopSync cancels that job and clears the field. That
 * field is the only state shared between the calls, so starting again while the job is active does
 * nothing.
 */
package com.dynatrace.android.sessionreplay.core.scheduler

import android.content.Context

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.executor.TaskManager
import com.dynatrace.android.sessionreplay.core.TrackingState
import com.dynatrace.android.sessionreplay.core.executor.flowSchedulerTask
import com.dynatrace.android.sessionreplay.core.manager.ContextExecutor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TIME_INTERVAL_SECONDS = 30
private const val MILLIS_IN_SECOND = 1000L

internal class SyncSchedulerCoroutines(
    private val contextExecutor: ContextExecutor,
    private val taskManager: TaskManager,
    private val trackingState: TrackingState
) : SyncScheduler {
    private var repeatJob: Job? = null

    override fun startSync() {
        // A null or finished job lets a new loop start; an active one means a loop already runs.
        if (repeatJob?.isActive == true) {
            return
        }
        contextExecutor.executeWithCoroutine { context, coroutineScope ->
            repeatJob = startAndScheduleJob(context, coroutineScope)
        }
    }

    override fun stopSync() {
        DTLogger.info("SyncSchedulerCoroutines task stop sync")
        repeatJob?.cancel()
        repeatJob = null
    }

    private fun startAndScheduleJob(context: Context, coroutineScope: CoroutineScope): Job {
        return coroutineScope.launch {
            try {
                while (isActive) {
                    DTLogger.info("SyncSchedulerCoroutines delaying 30s")
                    // Waits 30 × 1000 = 30000 ms before each enqueue, including the first, so
                    // nothing is sent right at start.
                    delay(TIME_INTERVAL_SECONDS * MILLIS_IN_SECOND)
                    DTLogger.info("SyncSchedulerCoroutines enqueuing sync task")
                    // The visit id is read on every pass, so each task carries the id current at
                    // enqueue time.
                    taskManager.enqueueTask(context, flowSchedulerTask(trackingState.currentVisitId))
                }
            } catch (e: CancellationException) {
                DTLogger.error(" SyncSchedulerCoroutines cancelled: ${e.message}")
                // Only the job still stored in repeatJob clears the field; after stopSync or a
                // newer start, the field is left alone.
                if (repeatJob === coroutineContext[Job]) stopSync()
            }
        }
    }
}
