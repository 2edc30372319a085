/*
 * Builds a single reason beacon from a ReasonBeaconData's visitor and visit ids, reason and time
 * range. start keeps only the first array the builder returns and turns an
 * InvalidSerializationDataException into a BeaconSerialization error.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.ReasonBeaconData
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder

internal class BuildReasonBeaconUseCase : UseCase<BuildReasonBeaconUseCase.Params,
    Result<ByteArray, BeaconSerializationError.BeaconSerialization>
    > {

    data class Params(val reasonBeaconData: ReasonBeaconData) : UseCase.Params()

    override fun start(params: Params): Result<ByteArray, BeaconSerializationError.BeaconSerialization> =
        try {
            /**
             * Only the first array from the builder is returned, and any further arrays are
             * dropped.
             */
            Result.Success(buildBeacons(params).first())
        } catch (ex: InvalidSerializationDataException) {
            Result.Error(BeaconSerializationError.BeaconSerialization)
        }

    private fun buildBeacons(
        params: Params
    ): List<ByteArray> {
        // No maximum beacon size is passed here, unlike in the data, image and self-monitoring
        // builders, so this class takes no TenantConfiguration.
        return TaggedBeaconBuilder()
            .withVisitorId(params.reasonBeaconData.visitorId)
            .withVisitId(params.reasonBeaconData.visitId)
            .withType(BeaconDataType.REASON)
            .withReason(params.reasonBeaconData.reason)
            .withEndTime(params.reasonBeaconData.endTime)
            .withStartTime(params.reasonBeaconData.startTime)
            .build()
    }
}
