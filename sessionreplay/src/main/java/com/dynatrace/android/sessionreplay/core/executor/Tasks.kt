/*
 * Top-level builders wrap each kind of queued work in a Serializable Task, tagging it with a
 * TaskType and carrying its input as params. TaskManagerImpl puts the Task into an Intent extra
 * and hands it to a JobIntentService, so every payload must be Serializable, which Task's
 * constructor enforces at compile time. The JvmName annotation fixes the generated class name that
 * Java callers see.
 */
@file:JvmName("TaskKt")

package com.dynatrace.android.sessionreplay.core.executor

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveAgentConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveTransmissionModeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackRageTapUseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.core.usecases.flow.StopFlow
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionVisitIdUseCase

/**
 * Each builder pairs a TaskType with the params type its use case expects, which keeps
 * TaskExecutor's unchecked cast valid. Tasks without input carry EmptyParams.
 */
internal fun trackEventTask(params: TrackEventUseCase.Params): Task {
    // TRACK_EVENT is the only type that TaskManagerImpl counts against the Espresso idling
    // resource when it is enqueued.
    return Task(TaskType.TRACK_EVENT, params)
}

internal fun saveLogTask(params: SaveLogUseCase.Params): Task {
    return Task(TaskType.SAVE_LOG, params)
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

internal fun flowNewSessionTask(session: Session): Task {
    // The Session object itself is the payload, so it is serialized into the intent together with
    // the task.
    return Task(TaskType.FLOW_NEW_SESSION, session)
}

/**
 * The visit being recorded, if any, is synced along with the stored jobs.
 */
internal fun flowSchedulerTask(currentVisitId: String?): Task {
    // A null visit ID, meaning nothing is being recorded, travels as null params, which Task
    // accepts.
    return Task(TaskType.FLOW_SCHEDULER, currentVisitId)
}

internal fun flowCrashTask(currentVisitId: String): Task {
    // Unlike the scheduler flow, the crash flow requires a non-null visit ID, so callers must have
    // a visit before building it.
    return Task(TaskType.FLOW_CRASH, currentVisitId)
}

internal fun flowAppBackgroundedTask(): Task {
    return Task(TaskType.FLOW_APP_BACKGROUNDED, UseCase.EmptyParams)
}

internal fun flowStopTask(params: StopFlow.Params): Task {
    return Task(TaskType.FLOW_STOP, params)
}

internal fun resetEmergencyStopTask(): Task {
    return Task(TaskType.RESET_EMERGENCY_STOP_STATUS, UseCase.EmptyParams)
}
