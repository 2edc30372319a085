package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.TrackingState
import com.dynatrace.android.sessionreplay.core.executor.flowCrashTask
import com.dynatrace.android.sessionreplay.core.executor.TaskManager

internal class CrashHandlerImpl(
    private val contextExecutor: ContextExecutor,
    private val trackingState: TrackingState,
    private val taskManager: TaskManager,
) : CrashHandler {

    /**
     * Crash processing and the sync that follows it run only when a visit id is known.
     */
    override fun crash() {
        // Without a visit id, no session exists to mark as crashed.
        val currentVisitId = trackingState.currentVisitId ?: return

        contextExecutor.execute { context ->
            taskManager.enqueueTask(context, flowCrashTask(currentVisitId))
        }
    }
}
