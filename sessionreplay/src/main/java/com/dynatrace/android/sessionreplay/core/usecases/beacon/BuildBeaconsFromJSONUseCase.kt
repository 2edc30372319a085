/*
 * Turns a session's serialized JSON into encoded beacon byte arrays. start wraps buildBeacons,
 * which passes the visitor and visit ids, the JSON text, the session start and end times, the
 * tenant's maximum beacon size and the data version to a TaggedBeaconBuilder, and returns what
 * build produces. If the builder throws InvalidSerializationDataException, start returns a
 * BeaconSerialization error result instead of letting the exception reach the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.SessionTimeInfo
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder
import org.json.JSONObject

@SuppressWarnings("UseCheckOrError")
internal class BuildBeaconsFromJSONUseCase(private val tenantConfiguration: TenantConfiguration) :
    UseCase<
        BuildBeaconsFromJSONUseCase.Params,
        Result<List<ByteArray>, BeaconSerializationError.BeaconSerialization>,
    > {
    override fun start(
        params: Params,
    ): Result<List<ByteArray>, BeaconSerializationError.BeaconSerialization> {
        // Only InvalidSerializationDataException becomes an error result; any other exception from
        // the builder still propagates out of start.
        return try {
            Result.Success(buildBeacons(params))
        } catch (e: InvalidSerializationDataException) {
            Result.Error(BeaconSerializationError.BeaconSerialization)
        }
    }

    private fun buildBeacons(params: Params): List<ByteArray> {
        val session = params.session
        val sessionTimeInfo = params.sessionTimeInfo
        // The data version is narrowed with toShort, which keeps only its low 16 bits, so only
        // versions from -32768 to 32767 pass through unchanged.
        return TaggedBeaconBuilder()
            .withVisitorId(session.visitorId)
            .withVisitId(session.visitId)
            .withType(BeaconDataType.JSON)
            .withJson(params.json.toString())
            .withEndTime(sessionTimeInfo.endTime)
            .withStartTime(sessionTimeInfo.startTime)
            .withMaxBeaconSizeInB(tenantConfiguration.maxBeaconSizeInBytes)
            .withDataVersion(params.dataVersion.toShort())
            .build()
    }

    /**
     * Carries everything one build needs; sessionTimeInfo supplies both the start time and the end
     * time of the beacon.
     */
    class Params(
        val session: Session,
        val json: JSONObject,
        val sessionTimeInfo: SessionTimeInfo,
        val dataVersion: Int,
    ) : UseCase.Params()
}
