/*
 * Packs one screenshot's bytes into IMAGE-typed beacons for a visit, each capped at the tenant's
 * maximum beacon size in bytes. start delegates to buildBeacons, which fills a fresh
 * TaggedBeaconBuilder from Params and the configuration. A serialization failure becomes
 * Result.Error, and any other exception from the builder propagates to the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError.BeaconSerialization
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder

internal class BuildBeaconsFromByteArrayUseCase(
    private val tenantConfiguration: TenantConfiguration,
) : UseCase<BuildBeaconsFromByteArrayUseCase.Params, Result<List<ByteArray>, BeaconSerialization>> {
    override fun start(params: Params): Result<List<ByteArray>, BeaconSerialization> {
        return try {
            Result.Success(buildBeacons(params))
        } catch (e: InvalidSerializationDataException) {
            // Only InvalidSerializationDataException is mapped here, and the caller gets no
            // partial beacon list.
            Result.Error(BeaconSerialization)
        }
    }

    private fun buildBeacons(params: Params): List<ByteArray> {
        // A new builder per call means no state carries over between screenshots. Start and end
        // time are both params.time, so the image covers a zero-length span.
        return TaggedBeaconBuilder()
            .withVisitorId(params.visitorId)
            .withVisitId(params.visitId)
            .withType(BeaconDataType.IMAGE)
            .withImageId(params.screenshotId)
            .withImage(params.image)
            .withEndTime(params.time)
            .withStartTime(params.time)
            .withMaxBeaconSizeInB(tenantConfiguration.maxBeaconSizeInBytes)
            .build()
    }

    /**
     * This is a plain class, not a data class, so equality compares references rather than the
     * image bytes.
     */
    class Params(
        val visitorId: String,
        val visitId: String,
        val image: ByteArray,
        val screenshotId: String,
        val time: Long
    ) : UseCase.Params()
}
