package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.TrackingState
import com.dynatrace.android.sessionreplay.core.executor.processCrashTask
import com.dynatrace.android.sessionreplay.core.executor.saveSelfMonitoringTask
import com.dynatrace.android.sessionreplay.core.executor.syncTask
import com.dynatrace.android.sessionreplay.core.executor.TaskManager

internal class CrashHandlerImpl(
    private val contextExecutor: ContextExecutor,
    private val trackingState: TrackingState,
    private val taskManager: TaskManager,
) : CrashHandler {

    /**
     * Self-monitoring is saved on every crash. Crash processing and sync run only when a visit id
     * is known.
     */
    override fun crash() {
        contextExecutor.execute { context ->
            taskManager.enqueueTask(context, saveSelfMonitoringTask())
        }
        // Without a visit id, no session exists to mark as crashed.
        val currentVisitId = trackingState.currentVisitId ?: return

        contextExecutor.execute { context ->
            taskManager.enqueueTask(context, processCrashTask(currentVisitId))
        }
        sync()
    }

    fun sync() {
        contextExecutor.execute { context -> taskManager.enqueueTask(context, syncTask()) }
    }
}
