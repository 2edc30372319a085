/*
 * Turns one session chunk into JSON beacons, returned as byte arrays. start wraps the builder call
 * so that an InvalidSerializationDataException becomes a BeaconSerialization error instead of
 * propagating. buildBeacons copies the chunk's ids, time range, data version and serialized data
 * into a TaggedBeaconBuilder, together with the tenant's beacon size cap.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SessionChunk
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder

internal class BuildDataBeaconsUseCase(
    private val tenantConfiguration: TenantConfiguration
) : UseCase<BuildDataBeaconsUseCase.Params, Result<List<ByteArray>, BeaconSerializationError.BeaconSerialization>> {

    data class Params(val sessionChunk: SessionChunk) : UseCase.Params()

    /**
     * Only InvalidSerializationDataException is caught; any other exception thrown by the builder
     * reaches the caller.
     */
    override fun start(params: Params): Result<List<ByteArray>, BeaconSerializationError.BeaconSerialization> = try {
        Result.Success(buildBeacons(params))
    } catch (ex: InvalidSerializationDataException) {
        Result.Error(BeaconSerializationError.BeaconSerialization)
    }

    private fun buildBeacons(
        params: Params
    ): List<ByteArray> {
        // The builder returns a list rather than one array, with the size cap from
        // tenantConfiguration passed in. dataVersion goes through toShort, which keeps only the
        // low 16 bits, so a value above 32767 wraps to a negative number.
        return TaggedBeaconBuilder()
            .withVisitorId(params.sessionChunk.visitorId)
            .withVisitId(params.sessionChunk.visitId)
            .withType(BeaconDataType.JSON)
            .withJson(params.sessionChunk.serializedData.toString())
            .withEndTime(params.sessionChunk.endTime)
            .withStartTime(params.sessionChunk.startTime)
            .withMaxBeaconSizeInB(tenantConfiguration.maxBeaconSizeInBytes)
            .withDataVersion(params.sessionChunk.dataVersion.toShort())
            .build()
    }
}
