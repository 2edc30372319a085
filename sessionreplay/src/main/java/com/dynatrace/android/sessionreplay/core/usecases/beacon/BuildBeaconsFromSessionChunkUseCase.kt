/*
 * Turns a SessionChunk into JSON-typed beacons that carry its visitor, visit, time range and data
 * version, capped by the tenant's maximum beacon size. start wraps buildBeacons in Result.Success
 * and maps only InvalidSerializationDataException to Result.Error(BeaconSerialization). Unlike the
 * self-monitoring builder, an empty beacon list here still counts as success.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError.BeaconSerialization
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SessionChunk
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder

/**
 * This use case handles the [TaggedBeaconBuilder].
 * It builds the beacons for a [SessionChunk]; if the data does not fit in a single beacon,
 * [TaggedBeaconBuilder.build] will return more than one beacon.
 */
internal class BuildBeaconsFromSessionChunkUseCase(
    private val tenantConfiguration: TenantConfiguration
) : UseCase<BuildBeaconsFromSessionChunkUseCase.Params, Result<List<ByteArray>, BeaconSerialization>> {

    override fun start(params: Params):  Result<List<ByteArray>, BeaconSerialization> {
        return try {
            Result.Success(buildBeacons(params))
        } catch (e: InvalidSerializationDataException) {
            Result.Error(BeaconSerialization)
        }
    }

    private fun buildBeacons(params: Params): MutableList<ByteArray> {
        val sessionChunk = params.sessionChunk
        // The JSON payload is whatever serializedData.toString() yields, and dataVersion is
        // narrowed with toShort() before it reaches the builder. A new builder per call keeps
        // chunks independent of each other.
        return TaggedBeaconBuilder()
            .withVisitorId(sessionChunk.visitorId)
            .withVisitId(sessionChunk.visitId)
            .withType(BeaconDataType.JSON)
            .withJson(sessionChunk.serializedData.toString())
            .withEndTime(sessionChunk.endTime)
            .withStartTime(sessionChunk.startTime)
            .withMaxBeaconSizeInB(tenantConfiguration.maxBeaconSizeInBytes)
            .withDataVersion(sessionChunk.dataVersion.toShort())
            .build()
    }

    /**
     * As a data class, two Params are equal when their chunks are equal under SessionChunk's own
     * equals.
     */
    data class Params(val sessionChunk: SessionChunk) : UseCase.Params()
}
