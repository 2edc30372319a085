/*
 * Packs serialized self-monitoring records into beacons, each paired with the records it carries.
 * buildBeacons joins all records into one JSON array and tries a single beacon. When the builder
 * cannot split it, the list is halved and each half is built recursively, so beacons come out in
 * input order. start reports an error only when no beacon came out at all.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model.SelfMonitoringBeaconWithDataList
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.CannotSplitSelfMonitoringBeaconsException
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidTypeException
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder

internal class BuildSelfMonitoringBeaconUseCase(
    private val tenantConfiguration: TenantConfiguration
) : UseCase<
    BuildSelfMonitoringBeaconUseCase.Params,
    Result<List<SelfMonitoringBeaconWithDataList>, BeaconSerializationError.BeaconSerialization>
    > {

    data class Params(val data: List<SelfMonitoringSerializedData>) : UseCase.Params()

    override fun start(
        params: Params
    ): Result<List<SelfMonitoringBeaconWithDataList>, BeaconSerializationError.BeaconSerialization> {
        val dataList = buildBeacons(params.data)
        /**
         * An empty input, or input whose every part failed, gives an error. Parts that fail with
         * invalid data, an invalid type or an unsplittable single record are silently left out of
         * a successful result.
         */
        return if (dataList.isEmpty()) {
            Result.Error(BeaconSerializationError.BeaconSerialization)
        } else {
            Result.Success(dataList)
        }
    }

    private fun concat(list: List<SelfMonitoringSerializedData>): String {
        // Joins the data strings with commas inside brackets, without escaping, so records {"x":1}
        // and {"y":2} become [{"x":1},{"y":2}].
        return list.map { it.data }.joinToString(",", "[", "]")
    }

    private fun buildBeacons(
        data: List<SelfMonitoringSerializedData>
    ): List<SelfMonitoringBeaconWithDataList> {
        return if (data.isEmpty()) {
            emptyList()
        } else {
            try {
                // Only the first array from the builder is kept, and it is paired with the whole
                // input list, so the records attached to a beacon are exactly those it was built
                // from.
                listOf(
                    TaggedBeaconBuilder()
                        .withType(BeaconDataType.SELF_MONITORING)
                        .withFullSessionMetrics(concat(data))
                        .withMaxBeaconSizeInB(tenantConfiguration.maxBeaconSizeInBytes)
                        .build()
                        .first()
                ).map { SelfMonitoringBeaconWithDataList(it, data) }
            } catch (ex: InvalidSerializationDataException) {
                emptyList()
            } catch (ex: CannotSplitSelfMonitoringBeaconsException) {
                if (data.size <= 1) {
                    emptyList()
                } else {
                    // Too large for one beacon: retry with each half separately
                    val parts = data.chunked((data.size + 1) / 2)
                    // chunked((size+1)/2) puts the larger half first, so 5 records split into
                    // parts of 3 and 2. Any size of 2 or more gives exactly two parts, and
                    // recursion ends at single records.
                    buildBeacons(parts.first()) + buildBeacons(parts.last())
                }
            } catch (ex: InvalidTypeException) {
                emptyList()
            }
        }
    }
}
