/*
 * Runs a task by choosing the use case that matches its type and starting it with the task's
 * parameters. Each use case comes from the Injection object or one of its factories. Some are
 * built by a factory call and others are read from a property. The result is cast without checks
 * to a use case that takes Serializable input, so the compiler never checks that a task's params
 * fit that use case.
 */
package com.dynatrace.android.sessionreplay.core.executor

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.Injection
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import java.io.Serializable

class TaskExecutor {

    /**
     * The type is rebuilt from the task's stored enum name before the use case is chosen.
     */
    fun execute(task: Task) {
        DTLogger.info("Executing task: $task")
        mapUseCase(task.type).start(task.params)
    }

    /**
     * Generic types are erased at runtime, so this cast cannot be checked, and the warning is
     * suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun mapUseCase(taskType: TaskType): UseCase<Serializable, Any> {
        // The when is used as an expression over every TaskType constant, so adding a constant
        // without a branch breaks the build.
        return when (taskType) {
            TaskType.SYNC -> Injection.syncUseCaseFactory.syncUseCase()
            TaskType.PROCESS_PREVIOUS_SESSIONS -> Injection.sessionUseCaseFactory.managePreviousSessionsUseCase
            TaskType.CLEAR_ALL_SESSIONS -> Injection.cleanAllSessionsUseCase
            TaskType.TRACK_EVENT -> Injection.complexEventUseCaseFactory.trackEventUseCase()
            TaskType.UPDATE_VISIT_ID -> Injection.sessionUseCaseFactory.updateSessionVisitIdUseCase
            TaskType.SAVE_LOG -> Injection.logUseCaseFactory.saveLogUseCase()
            TaskType.SAVE_SESSION -> Injection.sessionUseCaseFactory.saveSessionUseCase
            TaskType.PROCESS_CRASH -> Injection.userUseCaseFactory.processCrashUseCase
            TaskType.SAVE_SERVER_ID -> Injection.configurationUseCaseFactory.saveServerIdUseCase()
            TaskType.SAVE_AGENT_CONFIG -> Injection.configurationUseCaseFactory.saveAgentConfigurationUseCase()
            TaskType.SAVE_SERVER_CONFIG -> Injection.configurationUseCaseFactory.saveServerConfigurationUseCase()
            TaskType.SAVE_TRANSMISSION_MODE -> Injection.configurationUseCaseFactory.saveTransmissionModeUseCase()
            TaskType.TRACK_RAGE_TAP -> Injection.complexEventUseCaseFactory.trackRageTapUseCase()
            TaskType.SAVE_SELF_MONITORING -> Injection.selfMonitoringUseCaseFactory.generateFullSessionSelfMonitoringUseCase()
            TaskType.SYNC_CURRENT_SESSION -> Injection.currentSessionUseCaseFactory.syncCurrentSessionUseCase
        } as UseCase<Serializable, Any>
    }
}
