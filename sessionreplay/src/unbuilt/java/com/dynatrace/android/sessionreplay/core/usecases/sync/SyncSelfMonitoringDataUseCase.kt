/*
 * Uploads stored self-monitoring data when its sending flag is enabled. All stored records are
 * loaded, grouped into beacons by the build use case, and each beacon is sent on its own. A record
 * is deleted only after the beacon carrying it is accepted, so records from failed sends or a
 * failed build stay stored. Errors never stop the loop: each failed send is passed to the error
 * handler and the next beacon is tried.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.BeaconErrorHandler
import com.dynatrace.android.sessionreplay.core.manager.model.SelfMonitoringFlags
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconFromSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.DeleteSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.GetAllSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model.SelfMonitoringBeaconWithDataList
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData

internal class SyncSelfMonitoringDataUseCase(
    private val getAllSelfMonitoringDataUseCase: GetAllSelfMonitoringDataUseCase,
    private val buildBeaconFromSelfMonitoringDataUseCase: BuildBeaconFromSelfMonitoringDataUseCase,
    private val deleteSelfMonitoringDataUseCase: DeleteSelfMonitoringDataUseCase,
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val beaconErrorHandler: BeaconErrorHandler
) : UseCase<SyncSelfMonitoringDataUseCase.Params, Unit> {

    data class Params(
        val maxRetentionTimeInMillis: Long = Long.MAX_VALUE,
        val selfMonitoringFlags: SelfMonitoringFlags
    ) : UseCase.Params()

    override fun start(params: Params) {
        /**
         * With sending disabled, nothing is read, sent or deleted.
         */
        if (params.selfMonitoringFlags.isFSSelfMonitoringSendingEnabled) {
            when (val result = getAllSelfMonitoringDataUseCase.start()) {
                is Result.Error -> DTLogger.error(
                    "Error getting SelfMonitoringData from Database: ${result.error}"
                )

                is Result.Success -> {
                    // An empty store skips beacon building entirely.
                    if (result.data.isNotEmpty()) buildBeacons(result.data)
                }
            }
        }
    }

    private fun buildBeacons(data: List<SelfMonitoringSerializedData>) {
        when (
            val result = buildBeaconFromSelfMonitoringDataUseCase.start(
                BuildBeaconFromSelfMonitoringDataUseCase.Params(
                    selfMonitoringSerializedData = data
                )
            )
        ) {
            is Result.Error -> {
                // A build failure ends the run without sending or deleting anything.
                return
            }

            is Result.Success -> {
                sendSelfMonitoringData(
                    data = result.data
                )
            }
        }
    }

    /**
     * Each entry pairs one beacon with the records it carries, which is what lets deletion be
     * limited to data that was sent successfully.
     */
    private fun sendSelfMonitoringData(data: List<SelfMonitoringBeaconWithDataList>) {
        data.forEach { selfMonitoringBeaconWithDataList ->

            when (
                val result = sendBeaconUseCase.start(
                    SendBeaconUseCase.Params("", selfMonitoringBeaconWithDataList.beacon)
                )
            ) {
                is Result.Error -> beaconErrorHandler.handleApiError(
                    operation = "Sending beacon for self-monitoring",
                    error = result.error
                )

                is Result.Success -> deleteSelfMonitoringData(
                    removeList = selfMonitoringBeaconWithDataList.dataList
                )
            }
        }
    }

    /**
     * Deletes exactly the records listed for one sent beacon, and the result of the delete is not
     * checked.
     */
    private fun deleteSelfMonitoringData(removeList: List<SelfMonitoringSerializedData>) {
        deleteSelfMonitoringDataUseCase.start(
            DeleteSelfMonitoringDataUseCase.Params(
                selfMonitoringSerializedData = removeList
            )
        )
    }
}
