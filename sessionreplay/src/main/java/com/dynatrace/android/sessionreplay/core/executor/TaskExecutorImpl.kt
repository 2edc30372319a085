/*
 * Turns each queued Task into a call on a use case. execute maps the task's type to a use case
 * from one of the two factories and passes the task's params to it through startWithParams.
 * Storage writes and state updates come from the data-access factory. Event tracking and the
 * multi-step flows come from the complex factory.
 */
package com.dynatrace.android.sessionreplay.core.executor

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.injection.ComplexUseCaseFactory
import com.dynatrace.android.sessionreplay.core.injection.DataAccessUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.utils.exhaustive
import java.io.Serializable

internal class TaskExecutorImpl(
    private val dataAccessUseCaseFactory: DataAccessUseCaseFactory,
    private val complexUseCaseFactory: ComplexUseCaseFactory
) : TaskExecutor {

    override fun execute(task: Task) {
        DTLogger.info("Executing task: $task")
        // The when is used as an expression, so exhaustive makes any TaskType without a branch a
        // compile error.
        when (task.type) {
            TaskType.TRACK_EVENT -> startWithParams(complexUseCaseFactory.getTrackEventUseCase(), task.params)
            TaskType.TRACK_RAGE_TAP -> startWithParams(complexUseCaseFactory.getTrackRageTapUseCase(), task.params)
            TaskType.SAVE_LOG -> startWithParams(dataAccessUseCaseFactory.saveLogUseCase, task.params)
            TaskType.SAVE_SERVER_ID -> startWithParams(dataAccessUseCaseFactory.saveServerIdUseCase, task.params)
            TaskType.SAVE_AGENT_CONFIG -> startWithParams(dataAccessUseCaseFactory.saveAgentConfigurationUseCase, task.params)
            TaskType.SAVE_SERVER_CONFIG -> startWithParams(dataAccessUseCaseFactory.saveServerConfigurationUseCase, task.params)
            TaskType.SAVE_TRANSMISSION_MODE -> startWithParams(dataAccessUseCaseFactory.saveTransmissionModeUseCase, task.params)
            TaskType.UPDATE_VISIT_ID -> startWithParams(dataAccessUseCaseFactory.updateSessionVisitIdUseCase, task.params)
            TaskType.UPDATE_SESSION_STATE -> startWithParams(dataAccessUseCaseFactory.updateSessionStateUseCase, task.params)
            TaskType.FLOW_NEW_SESSION -> startWithParams(complexUseCaseFactory.getNewSessionFlow(), task.params)
            TaskType.FLOW_SCHEDULER -> startWithParams(complexUseCaseFactory.getSchedulerFlow(), task.params)
            TaskType.FLOW_CRASH -> startWithParams(complexUseCaseFactory.getCrashFlow(), task.params)
            TaskType.FLOW_APP_BACKGROUNDED -> startWithParams(complexUseCaseFactory.getAppBackgroundedFlow(), task.params)
            TaskType.FLOW_STOP -> startWithParams(complexUseCaseFactory.getStopFlow(), task.params)
            // This type starts no use case, and return leaves execute before anything runs.
            TaskType.RESET_EMERGENCY_STOP_STATUS -> return
        }.exhaustive
    }

    private fun startWithParams(
        useCase: UseCase<*, *>,
        params: Serializable?
    ) {
        // Generic arguments are erased at runtime, so this cast checks only that the object is a
        // UseCase. It lets one helper start every use case, and whether params fits that use case
        // is settled only inside start.
        @Suppress("UNCHECKED_CAST")
        (useCase as UseCase<Serializable?, Any>).start(params)
    }
}
