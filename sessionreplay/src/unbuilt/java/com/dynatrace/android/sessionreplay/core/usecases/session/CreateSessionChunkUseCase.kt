/*
 * Builds the JSON body for one session. The serialized session gets one window holding each event
 * that serialized, a debug section with the visit's logs, and the caller's metadata. While walking
 * the events it also finds the earliest start and latest end and keeps one screenshot entry per
 * distinct id. The result is returned as a SessionChunk along with the raw events and logs.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.GetLogsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeLogUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeSessionUseCase
import com.dynatrace.android.sessionreplay.model.Durable
import com.dynatrace.android.sessionreplay.model.Log
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionChunk
import org.json.JSONArray
import org.json.JSONObject

internal class CreateSessionChunkUseCase(
    private val serializeSessionUseCase: SerializeSessionUseCase,
    private val serializeEventUseCase: SerializeEventUseCase,
    private val serializeLogUseCase: SerializeLogUseCase,
    private val getLogsByVisitIdUseCase: GetLogsByVisitIdUseCase
) : UseCase<CreateSessionChunkUseCase.Params, Result<SessionChunk, Unit>> {

    /**
     * Always returns Success, which CreateSerializedDataUseCase relies on when it casts the
     * result.
     */
    override fun start(params: Params): Result<SessionChunk, Unit> {
        return Result.Success(createSessionChunk(params.session, params.metadata))
    }

    private fun createSessionChunk(session: Session, metadata: Map<String, Any>): SessionChunk {
        // Starting at the extremes lets the first event set both bounds; with no events the chunk
        // keeps Long.MAX_VALUE and Long.MIN_VALUE.
        var minStartTime = Long.MAX_VALUE
        var maxEndTime = Long.MIN_VALUE

        val resultSS = serializeSessionUseCase.start(
            SerializeSessionUseCase.SerializeSessionParams(session)
        ) as Result.Success
        val sessionJson = resultSS.data as JSONObject
        val windows = JSONArray()
        // The array is attached before it is filled; org.json keeps the reference, so the window
        // added after the loop still appears under "windows".
        sessionJson.put("windows", windows)

        val windowJson = JSONObject()
        val viewsJSONArray = JSONArray()

        val screenshots = HashSet<SessionChunk.ScreenshotInfo>()
        // building events and creating start & end time for session chunk
        for (event in session.events) {
            minStartTime = minOf(minStartTime, event.startTime.time)
            // A Durable event counts by its end time and others by their start: starts of 100 and
            // 180, with the first lasting until 250, give a span of 100 to 250.
            maxEndTime = maxOf(
                maxEndTime,
                if (event is Durable) event.endTime.time else event.startTime.time
            )

            serializeEventUseCase
                .start(SerializeEventUseCase.SerializeEventParams(event))
                .also {
                    // Events whose serialization fails are left out of the views array without a
                    // log entry, and the rest keep their order.
                    if (it is Result.Success) {
                        viewsJSONArray.put(it.data as JSONObject)
                    }
                }
            val screenshotId = event.screenshotId
            if (screenshotId != null) {
                // add screenshot to screenshot info only if it isn't already there
                if (screenshots.none { it.md5 == screenshotId }) {
                    screenshots.add(SessionChunk.ScreenshotInfo(screenshotId, event.startTime))
                }
            }
        }

        windowJson.put("views", viewsJSONArray)
        windows.put(windowJson)

        // appending connected logs
        val logs = getLogs(session.visitId)

        val debug = JSONObject()
        val logJson = serializeLogs(logs, session.visitId)
        debug.put("logs", logJson)

        sessionJson.put("debug", debug)

        // adding metadata
        sessionJson.put("metadata", getJsonFromMap(metadata))

        return SessionChunk(
            session.visitorId, session.visitId, session.events, screenshots,
            logs, sessionJson, minStartTime, maxEndTime
        )
    }

    /**
     * A Success is turned into a set, which removes equal entries; an Error yields an empty set,
     * so the chunk carries no logs.
     */
    private fun getLogs(visitId: String): Set<Log> {
        val result = getLogsByVisitIdUseCase.start(GetLogsByVisitIdUseCase.Params(visitId))
        return when (result) {
            is Result.Success -> {
                result.data.toSet()
            }
            is Result.Error -> {
                val logToTransmit = Log(visitId, "Error retrieving logs: " + result.error)
                val logJSONObject = serializeLogUseCase.start(SerializeLogUseCase.Params(logToTransmit)).getOrNull() as JSONObject?

                logJSONObject?.let { listOf(it) } ?: emptyList()

                return emptySet()
            }
        }
    }

    /**
     * Each log is serialized on its own; a failed one becomes null through getOrNull, and that
     * null is placed in the array. An empty set gives an empty array.
     */
    private fun serializeLogs(logs: Set<Log>, visitId: String): JSONArray {
        return if (logs.isNotEmpty()) {
            JSONArray(logs.map { serializeLogUseCase.start(SerializeLogUseCase.Params(it)).getOrNull() })
        } else {
            val noLogs = Log(visitId, "There are no logs for this session")
            JSONArray()
        }
    }

    /**
     * Nested maps are converted recursively, so {"a": {"b": 1}} becomes a JSON object holding
     * another JSON object; all other values are put unchanged.
     */
    private fun getJsonFromMap(map: Map<String, Any>): JSONObject {
        val jsonData = JSONObject()
        for (key in map.keys) {
            var value = map[key]
            if (value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                value = getJsonFromMap(value as Map<String, Any>)
            }

            jsonData.put(key, value)
        }
        return jsonData
    }

    internal data class Params(val session: Session, val metadata: Map<String, Any>) : UseCase.Params()
}
