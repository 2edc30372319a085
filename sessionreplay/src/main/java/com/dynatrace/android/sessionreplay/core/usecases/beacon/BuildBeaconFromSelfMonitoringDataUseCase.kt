package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model.SelfMonitoringBeaconWithDataList
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError.BeaconSerialization
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.CannotSplitSelfMonitoringBeaconsException
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidTypeException
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder

/**
 * This use case handles the [TaggedBeaconBuilder].
 * It will start creating a beacon with all the data, and keep breaking the data into smaller parts
 * if it does not fit in a single beacon.
 * If the beacon list is empty, this probably means that there are not beacons to send.
 */
internal class BuildBeaconFromSelfMonitoringDataUseCase(
    private val tenantConfiguration: TenantConfiguration,
) : UseCase<BuildBeaconFromSelfMonitoringDataUseCase.Params, Result<List<SelfMonitoringBeaconWithDataList>, BeaconSerialization>> {
    /**
     * An empty list is reported as a BeaconSerialization error rather than an empty success. This
     * covers empty input and input where every part was dropped.
     */
    override fun start(params: Params): Result<List<SelfMonitoringBeaconWithDataList>, BeaconSerialization> {
        val dataList = buildBeacons(params.data)
        return if (dataList.isEmpty()) {
            Result.Error(BeaconSerialization)
        } else {
            Result.Success(dataList)
        }
    }

    /**
     * Items are inserted as they are, without escaping, between brackets and commas. For example,
     * items a and b become "[a,b]".
     */
    private fun concat(list: List<SelfMonitoringSerializedData>): String {
        return list.map { it.data }.joinToString(
            prefix = "[",
            separator = ",",
            postfix = "]",
        )
    }

    private fun buildBeacons(data: List<SelfMonitoringSerializedData>): List<SelfMonitoringBeaconWithDataList> {
        if (data.isEmpty()) return emptyList()

        return try {
            val list = TaggedBeaconBuilder()
                .withType(BeaconDataType.SELF_MONITORING)
                .withFullSessionMetrics(concat(data))
                .withMaxBeaconSizeInB(tenantConfiguration.maxBeaconSizeInBytes)
                .build()
            // Only the first beacon returned by build is kept, and it is paired with the whole
            // input list.
            listOf(SelfMonitoringBeaconWithDataList(list.first(), data))
        } catch (e: InvalidSerializationDataException) {
            // The whole part is dropped instead of failing. In a recursive call, the other half
            // still produces beacons.
            emptyList()
        } catch (e: CannotSplitSelfMonitoringBeaconsException) {
            if (data.size > 1) {
                // Split the data into two halves and build each one separately
                val lists = data.chunked((data.size + 1) / 2)
                buildBeacons(lists.first()) + buildBeacons(lists.last())
            } else {
                // A single item that still cannot be split is dropped, while the other half of its
                // parent split keeps its beacons.
                emptyList()
            }
        } catch (e: InvalidTypeException) {
            emptyList()
        }
    }

    data class Params(val data: List<SelfMonitoringSerializedData>) : UseCase.Params()
}
