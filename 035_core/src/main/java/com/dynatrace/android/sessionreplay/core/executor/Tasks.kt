@file:JvmName("TaskKt")

package com.dynatrace.android.sessionreplay.core.executor

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveAgentConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveTransmissionModeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackRageTapUseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.SaveSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionVisitIdUseCase

/**
 * Each builder pairs a TaskType with the params type its use case expects, which keeps
 * TaskExecutor's unchecked cast valid. Tasks without input carry EmptyParams.
 */
internal fun syncTask(): Task {
    return Task(TaskType.SYNC, UseCase.EmptyParams)
}

internal fun processPreviousSessionsTask(): Task {
    return Task(TaskType.PROCESS_PREVIOUS_SESSIONS, UseCase.EmptyParams)
}

internal fun clearAllSessionsTask(): Task {
    return Task(TaskType.CLEAR_ALL_SESSIONS, UseCase.EmptyParams)
}

internal fun trackEventTask(params: TrackEventUseCase.Params): Task {
    return Task(TaskType.TRACK_EVENT, params)
}

internal fun saveLogTask(params: SaveLogUseCase.Params): Task {
    return Task(TaskType.SAVE_LOG, params)
}

internal fun saveSessionTask(params: SaveSessionUseCase.SaveSessionParams): Task {
    return Task(TaskType.SAVE_SESSION, params)
}

/**
 * The crash payload is passed as a plain String, which is already Serializable, so no Params
 * wrapper is used.
 */
internal fun processCrashTask(params: String): Task {
    return Task(TaskType.PROCESS_CRASH, params)
}

internal fun saveServerIdTask(params: SaveServerIdUseCase.Params): Task {
    return Task(TaskType.SAVE_SERVER_ID, params)
}

internal fun saveAgentConfigTask(params: SaveAgentConfigurationUseCase.Params): Task {
    return Task(TaskType.SAVE_AGENT_CONFIG, params)
}

internal fun saveServerConfigTask(params: SaveServerConfigurationUseCase.Params): Task {
    return Task(TaskType.SAVE_SERVER_CONFIG, params)
}

internal fun updateVisitIdTask(params: UpdateSessionVisitIdUseCase.Params): Task {
    return Task(TaskType.UPDATE_VISIT_ID, params)
}

internal fun saveTransmissionModeTask(params: SaveTransmissionModeUseCase.Params): Task {
    return Task(TaskType.SAVE_TRANSMISSION_MODE, params)
}

internal fun trackRageTap(params: TrackRageTapUseCase.Params): Task {
    return Task(TaskType.TRACK_RAGE_TAP, params)
}

internal fun saveSelfMonitoringTask(): Task {
    return Task(TaskType.SAVE_SELF_MONITORING, UseCase.EmptyParams)
}
