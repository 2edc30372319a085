/*
 * Sends the self-monitoring data stored for a visit as beacons, but only when the flags enable
 * sending. Data flows from storage into the beacon builder, then to the sender one beacon at a
 * time. After each successful send, the data rows that went into that beacon are deleted. A failed
 * send stops the loop and goes to the session error handler. Only a STOP_ERROR from that handler
 * becomes an error Result; every other path reports success.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.SessionErrorHandler
import com.dynatrace.android.sessionreplay.core.manager.model.SelfMonitoringFlags
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconFromSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.DeleteSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.GetSessionSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model.SelfMonitoringBeaconWithDataList
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData

internal class SyncSessionSelfMonitoringDataUseCase(
    private val getSessionSelfMonitoringDataUseCase: GetSessionSelfMonitoringDataUseCase,
    private val buildBeaconFromSelfMonitoringDataUseCase: BuildBeaconFromSelfMonitoringDataUseCase,
    private val deleteSelfMonitoringDataUseCase: DeleteSelfMonitoringDataUseCase,
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val sessionErrorHandler: SessionErrorHandler,
) : UseCase<SyncSessionSelfMonitoringDataUseCase.Params, Result<Unit, BeaconResult>> {
    data class Params(val visitId: String, val selfMonitoringFlags: SelfMonitoringFlags) : UseCase.Params()

    override fun start(params: Params): Result<Unit, BeaconResult> {
        /**
         * With sending disabled nothing is read, sent or deleted, and success is returned, so
         * stored data stays in storage.
         */
        if (params.selfMonitoringFlags.isFSSelfMonitoringSendingEnabled()) return getAllSelfMonitoringData(params.visitId)
        return Result.Success(Unit)
    }

    private fun getAllSelfMonitoringData(visitId: String): Result<Unit, BeaconResult> {
        val selfMonitoringDataResult = getSessionSelfMonitoringDataUseCase.start(visitId)
        // A read error is only logged; nothing is sent or deleted and the method still returns
        // success.
        if (selfMonitoringDataResult is Result.Error) {
            DTLogger.error("Error getting SelfMonitoringData from Database: ${selfMonitoringDataResult.error}")
        } else if (selfMonitoringDataResult is Result.Success && selfMonitoringDataResult.data.isNotEmpty()) {
            // Any BeaconResult other than STOP_ERROR, including other error outcomes from the
            // handler, ends as Success.
            if (buildBeacons(selfMonitoringDataResult.data) == BeaconResult.STOP_ERROR) return Result.Error(
                BeaconResult.STOP_ERROR
            )
        }
        return Result.Success(Unit)
    }

    private fun buildBeacons(data: List<SelfMonitoringSerializedData>): BeaconResult {
        val beaconsResult = buildBeaconFromSelfMonitoringDataUseCase.start(
            BuildBeaconFromSelfMonitoringDataUseCase.Params(data)
        )
        // A failed beacon build is reported as SUCCESS, so no beacon is sent and no data is
        // deleted.
        if (beaconsResult is Result.Success) return sendSelfMonitoringData(beaconsResult.data)
        return BeaconResult.SUCCESS
    }

    private fun sendSelfMonitoringData(data: List<SelfMonitoringBeaconWithDataList>): BeaconResult {
        // Each deletion follows its own beacon's successful send. For example, with three beacons
        // where the second fails, the first beacon's data is already deleted while the second's
        // and third's data stays stored.
        data.forEach { selfMonitoring ->
            val result = sendBeaconUseCase.start(
                SendBeaconUseCase.Params("", selfMonitoring.beacon)
            )
            // Because forEach is inline, this return leaves sendSelfMonitoringData at once, and
            // the remaining beacons are not sent.
            if (result is Result.Error) return sessionErrorHandler.handleBeaconError(
                "Sending beacon for self-monitoring",
                result.error
            )
            else if (result is Result.Success) deleteSelfMonitoringData(selfMonitoring.dataList)
        }
        return BeaconResult.SUCCESS
    }

    private fun deleteSelfMonitoringData(removeList: List<SelfMonitoringSerializedData>) {
        deleteSelfMonitoringDataUseCase.start(
            DeleteSelfMonitoringDataUseCase.Params(removeList)
        )
    }

}
