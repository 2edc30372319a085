/*
 * Turns a recorded session and its metadata into a JSON payload with a time span and protocol
 * version, and queues a job for each screenshot the session refers to. The session chunk use case
 * builds the JSON and collects the screenshots and times. This class then picks the version from
 * the tenant configuration and hands each screenshot to the save use case before returning. A
 * failed save is only logged.
 */
package com.dynatrace.android.sessionreplay.core.usecases.json

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.SessionTimeInfo
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.SaveScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CreateSessionChunkUseCase
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionChunk
import kotlin.math.min

internal class CreateSerializedDataUseCase(
    private val createSessionChunkUseCase: CreateSessionChunkUseCase,
    private val saveScreenshotJobUseCase: SaveScreenshotJobUseCase,
    private val tenantConfiguration: TenantConfiguration
) : UseCase<CreateSerializedDataUseCase.Params, Result<SerializedData, Unit>> {

    /**
     * Always returns Success; failures while saving screenshot jobs do not change the result.
     */
    override fun start(params: Params): Result<SerializedData, Unit> {
        return Result.Success(createSerializedData(params.session, params.metadata))
    }

    private fun createSerializedData(session: Session, metadata: Map<String, Any>): SerializedData {
        // gathering session information
        val resultSC = createSessionChunkUseCase.start(
            CreateSessionChunkUseCase.Params(session, metadata)
        ) as Result.Success
        // The cast above holds because CreateSessionChunkUseCase.start always wraps its chunk in
        // Success.
        val chunk = resultSC.data
        // figure out serialization version:
        val serializationVersion = whichSerialVersionShouldUse()
        // give the screenshot info to the screenshot job use case to handle screenshots
        chunk.screenshots.forEach { createScreenshotJob(session.visitId, session.visitorId, it) }

        return SerializedData(
            chunk.serializedData,
            SessionTimeInfo(chunk.startTime, chunk.endTime),
            serializationVersion
        )
    }

    // highest serializer version supported here is 1
    private fun whichSerialVersionShouldUse(): Int {
        // Caps the tenant's protocol version at 1: a tenant value of 3 gives 1, while 0 stays 0.
        return min(1, tenantConfiguration.getDataProtocolVersion())
    }

    /**
     * The session's visitorId arrives here as userTag; an Error from the save is logged and
     * otherwise ignored, so the remaining screenshots are still processed.
     */
    private fun createScreenshotJob(visitId: String, userTag: String, screenshotInfo: SessionChunk.ScreenshotInfo) {
        val md5 = screenshotInfo.md5
        saveScreenshotJobUseCase
            .start(SaveScreenshotJobUseCase.SaveScreenshotJobParams(ScreenshotJob(visitId, userTag, md5, screenshotInfo.timestamp)))
            .also { if (it is Result.Error) DTLogger.error("Error saving screenshot job for screenshot ${screenshotInfo.md5}: ${it.error}") }
    }

    internal data class Params(val session: Session, val metadata: Map<String, Any>) : UseCase.Params()
}
