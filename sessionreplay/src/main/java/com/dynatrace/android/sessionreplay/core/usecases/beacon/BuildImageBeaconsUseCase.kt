/*
 * Builds image beacons for one screenshot, given as raw bytes with its id, visitor and visit ids
 * and capture time. Params holds a ByteArray, so it defines equals and hashCode by array content.
 * start maps an InvalidSerializationDataException from the builder to a BeaconSerialization error.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder

internal class BuildImageBeaconsUseCase(
    private val tenantConfiguration: TenantConfiguration
) : UseCase<BuildImageBeaconsUseCase.Params, Result<List<ByteArray>, BeaconSerializationError.BeaconSerialization>> {

    /**
     * A data class would compare the image array by reference, so equality and hashing are written
     * out below.
     */
    class Params(
        val visitorId: String,
        val visitId: String,
        val image: ByteArray,
        val screenshotId: String,
        val time: Long
    ) : UseCase.Params() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is Params) return false

            return when {
                other.visitId != visitId -> false
                other.visitorId != visitorId -> false
                // contentEquals compares the image element by element, so two Params holding
                // separate arrays with the same bytes are equal.
                !other.image.contentEquals(image) -> false
                other.screenshotId != screenshotId -> false
                other.time != time -> false
                else -> true
            }
        }

        /**
         * Combines the same five fields as equals with the multiply-by-31 scheme, using
         * contentHashCode for the image so that equal Params always hash alike.
         */
        override fun hashCode(): Int {
            var result = visitorId.hashCode()
            result = 31 * result + visitId.hashCode()
            result = 31 * result + image.contentHashCode()
            result = 31 * result + screenshotId.hashCode()
            result = 31 * result + time.hashCode()
            return result
        }
    }

    override fun start(params: Params): Result<List<ByteArray>, BeaconSerializationError.BeaconSerialization> = try {
        Result.Success(buildBeacons(params))
    } catch (ex: InvalidSerializationDataException) {
        Result.Error(BeaconSerializationError.BeaconSerialization)
    }

    private fun buildBeacons(
        params: Params
    ): List<ByteArray> {
        // Start and end time both get params.time, so each beacon spans zero duration. Unlike the
        // data beacon, no data version is set. The tenant size cap is passed through, and the
        // builder returns a list.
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
}
