/*
 * Prepares upload jobs for one recorded session, looked up by visit id. start loads the session
 * and continues only if the session exists and has events. It then serializes the session with the
 * given metadata, builds beacons from the resulting JSON and saves one DataJob per beacon through
 * SaveDataJobUseCase. A missing session, a failed serialization or a failed beacon build each end
 * the flow without saving any job, and nothing is reported back because the result type is Unit.
 */
package com.dynatrace.android.sessionreplay.core.usecases.datajob

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromJSONUseCase
import com.dynatrace.android.sessionreplay.core.usecases.json.CreateSerializedDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.json.SerializedData
import com.dynatrace.android.sessionreplay.core.usecases.session.GetSessionUseCase
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import java.util.Date

internal class CreateSyncDataJobsUseCase(
    private val getSessionUseCase: GetSessionUseCase,
    private val saveDataJobUseCase: SaveDataJobUseCase,
    private val buildBeaconsFromJSONUseCase: BuildBeaconsFromJSONUseCase,
    private val createSerializedDataUseCase: CreateSerializedDataUseCase,
) : UseCase<CreateSyncDataJobsUseCase.Params, Unit> {
    /**
     * metadata may contain null values; serializeSession removes them before the data is
     * serialized.
     */
    data class Params(val visitId: String, val metadata: Map<String, Any?>) : UseCase.Params()

    override fun start(params: Params) {
        val sessionResult = getSessionUseCase
            .start(GetSessionUseCase.GetSessionParams(params.visitId))
        if (sessionResult is Result.Success) {
            val session = sessionResult.data
            if (session.events.isNotEmpty()) {
                val (serializedSessionBeacons, serializedData) =
                    serializeSession(session, params.metadata)
                // serializedData is null only when serialization failed, and in that case the
                // beacon list is empty as well; its sessionInfo times are shared by every job from
                // this session.
                serializedData?.let {
                    serializedSessionBeacons.forEach { beacon ->
                        storeSyncDataJobs(beacon, session, it.sessionInfo)
                    }
                }
            }
        }
    }

    private fun serializeSession(
        session: Session,
        metadata: Map<String, Any?>,
    ): Pair<List<ByteArray>, SerializedData?> {
        // Entries with null values are dropped, so for example mapOf("a" to 1, "b" to null)
        // becomes mapOf("a" to 1).
        val result = createSerializedDataUseCase
            .start(
                CreateSerializedDataUseCase.Params(
                    session,
                    metadata.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
                ),
            )
        if (result is Result.Success) {
            val serializedData = result.data
            return buildBeaconsFromJson(session, serializedData) to serializedData
        }
        return emptyList<ByteArray>() to null
    }

    private fun buildBeaconsFromJson(
        session: Session,
        serializedData: SerializedData,
    ): List<ByteArray> {
        val result = buildBeaconsFromJSONUseCase
            .start(
                BuildBeaconsFromJSONUseCase.Params(
                    session = session,
                    json = serializedData.data,
                    dataVersion = serializedData.serializedVersion,
                    sessionTimeInfo = serializedData.sessionInfo,
                ),
            )
        // A beacon build error gives an empty list, so start saves no jobs even though
        // serializedData is not null.
        return when (result) {
            is Result.Success -> result.data
            is Result.Error -> emptyList()
        }
    }

    private fun storeSyncDataJobs(
        beacon: ByteArray,
        session: Session,
        sessionTimeInfo: SessionTimeInfo,
    ) {
        // Each job starts with one attempt, is scheduled for the session's start time and expires
        // at its end time, with both times turned into Date through the Long constructor.
        saveDataJobUseCase
            .start(
                SaveDataJobUseCase.SaveDataJobParams(
                    DataJob(
                        attempts = 1,
                        nextAttempt = Date(sessionTimeInfo.startTime),
                        expiresOn = Date(sessionTimeInfo.endTime),
                        beacon = beacon,
                        visitId = session.visitId,
                    ),
                ),
            )
    }
}
