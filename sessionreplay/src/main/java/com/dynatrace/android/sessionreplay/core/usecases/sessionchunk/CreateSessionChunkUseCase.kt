/*
 * Builds a SessionChunk from a Session in one pass. The session is serialized to JSON, and each
 * event is serialized into the views array of a single default window, while screenshot references
 * and the time span are gathered alongside. Logs for the visit are then fetched and serialized
 * under debug, device info is turned into metadata, and the data protocol version is capped by the
 * tenant configuration. All working state lives in local variables of one call, so the use case
 * keeps nothing between calls.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sessionchunk

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.GetLogsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeEventUseCase.SerializeEventParams
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeLogUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeSessionUseCase.SerializeSessionParams
import com.dynatrace.android.sessionreplay.core.usecases.session.SerializeDeviceInfoUseCase
import com.dynatrace.android.sessionreplay.model.Durable
import com.dynatrace.android.sessionreplay.model.Log
import com.dynatrace.android.sessionreplay.model.Result.Error
import com.dynatrace.android.sessionreplay.model.Result.Success
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionChunk
import com.dynatrace.android.sessionreplay.model.SessionChunk.ScreenshotInfo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only coordinates the injected serializers and log lookup; it has no mutable fields, so one
 * instance can serve repeated calls.
 */
internal class CreateSessionChunkUseCase(
    private val serializeSessionUseCase: SerializeSessionUseCase,
    private val serializeEventUseCase: SerializeEventUseCase,
    private val serializeLogUseCase: SerializeLogUseCase,
    private val getLogsByVisitIdUseCase: GetLogsByVisitIdUseCase,
    private val serializeDeviceInfoUseCase: SerializeDeviceInfoUseCase,
    private val tenantConfiguration: TenantConfiguration
) : UseCase<CreateSessionChunkUseCase.Params, SessionChunk> {

    override fun start(params: Params) = createSessionChunk(params.session)

    private fun createSessionChunk(session: Session): SessionChunk {
        // Starting values for the min/max fold below; a session with no events leaves startTime at
        // Long.MAX_VALUE and endTime at Long.MIN_VALUE in the chunk.
        var startTime = Long.MAX_VALUE
        var endTime = Long.MIN_VALUE
        // The result is cast to Success without a check, so this method relies on session
        // serialization succeeding.
        val jsonSession = (
            serializeSessionUseCase.start(SerializeSessionParams(session))
                as Success<JSONObject, Unit>
            ).data
        val windows = JSONArray()
        // Session json should contain a windows attribute, where each window contain a views attribute
        // At this moment we have only one window (to which we call default window).
        jsonSession.put("windows", windows)
        val defaultWindow = JSONObject()

        // Inside default window we define each event as a view
        val views = JSONArray()
        val screenshots = hashSetOf<ScreenshotInfo>()
        session.events.forEach { event ->
            startTime = minOf(startTime, event.startTime.time)
            // Durable events extend the span to their end time and other events only to their
            // start time: a plain event at 100 and a Durable one from 200 to 500 give startTime
            // 100 and endTime 500.
            endTime = maxOf(endTime, if (event is Durable) event.endTime.time else event.startTime.time)
            val json = serializeEventUseCase.start(SerializeEventParams(event))
            // An event whose serialization fails is left out of views but still counts toward the
            // time span and the screenshot set.
            if (json is Success) {
                views.put(json.data)
            }
            event.screenshotId?.let { screenshotId ->
                // we need to create a reference of the screenshots used on the possible recording
                if (screenshots.none { it.md5 == screenshotId }) {
                    screenshots.add(ScreenshotInfo(screenshotId, event.startTime))
                }
            }
        }
        defaultWindow.put("views", views)
        windows.put(defaultWindow)

        // The same log set goes into the debug JSON and into the returned chunk.
        val logs = getLogs(session.visitId)
        val jsonLogs = serializeLogs(logs, session.visitId)
        val debug = JSONObject().put("logs", jsonLogs)
        val deviceInfo = serializeDeviceInfoUseCase.start(SerializeDeviceInfoUseCase.Params(session))
        jsonSession.put("debug", debug)
        // Nested maps in the device info are converted recursively into JSONObjects.
        jsonSession.put("metadata", deviceInfo.getJsonFromMap())
        DTLogger.info("Creating session chunk metadata: $jsonSession")

        return SessionChunk(
            session.visitorId,
            session.visitId,
            session.events,
            screenshots,
            logs,
            jsonSession,
            startTime,
            endTime,
            whichSerialVersionShouldUse()
        )
    }

    private fun getLogs(visitId: String): Set<Log> {
        val logsResult = getLogsByVisitIdUseCase.start(
            GetLogsByVisitIdUseCase.Params(visitId)
        )
        // A Success result becomes a set, so logs that are equal collapse into one; any other
        // result yields an empty set.
        val logs = if (logsResult is Success) {
            logsResult.data.toSet()
        } else {
            val errorLog = Log(
                visitId,
                "Error retrieving logs: ${(logsResult as Error).error}"
            )
            val json = serializeLogUseCase.start(
                SerializeLogUseCase.Params(
                    errorLog
                )
            ).getOrNull()
            json?.let { listOf(it) } ?: emptyList()
            emptySet()
        }
        return logs
    }

    private fun whichSerialVersionShouldUse(): Int {
        // SessionMetadata/SessionChunk/Beacon should serialize to json with
        // the smaller supported data protocol version between the Agent and the Collector
        return minOf(1, tenantConfiguration.dataProtocolVersion)
    }

    private fun serializeLogs(logs: Set<Log>, visitId: String): JSONArray {
        // An empty log set yields an empty JSON array, so debug always carries a logs entry.
        return if (logs.isNotEmpty()) {
            JSONArray(
                logs.map {
                    // Each log is serialized on its own, giving one array entry per log in the
                    // set's iteration order.
                    serializeLogUseCase.start(
                        SerializeLogUseCase.Params(
                            it
                        )
                    ).getOrNull()
                }
            )
        } else {
            val emptyLog = Log(visitId, "There are no logs for this session")
            JSONArray()
        }
    }

    private fun Map<String, Any?>.getJsonFromMap(): JSONObject {
        val jsonData = JSONObject()
        for (key in keys) {
            var value = get(key)
            // Only Map values are converted, and the cast assumes string keys; lists and other
            // values are put unchanged.
            if (value is Map<*, *>) {
                value = (value as Map<String, Any?>).getJsonFromMap()
            }
            jsonData.put(key, value)
        }
        return jsonData
    }

    /**
     * Carries the session to be chunked as the input to start.
     */
    internal data class Params(val session: Session) : UseCase.Params()
}
