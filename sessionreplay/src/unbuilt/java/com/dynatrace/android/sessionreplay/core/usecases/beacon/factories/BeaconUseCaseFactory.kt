/*
 * Creates beacon use cases on demand. The send use case gets the API service, and each of the
 * three builder use cases gets the tenant configuration. Nothing is cached, so every getter call
 * returns a fresh instance that shares the same two dependencies.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon.factories

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.connection.DynatraceAPIService
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconFromSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromByteArrayUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromSessionChunkUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase

class BeaconUseCaseFactory(private val apiService: DynatraceAPIService,
                           private val tenantConfiguration: TenantConfiguration) {

    fun getSendBeaconUseCase(): SendBeaconUseCase = SendBeaconUseCase(apiService)

    fun getBuildBeaconsFromJSONUseCase(): BuildBeaconsFromSessionChunkUseCase {
        return BuildBeaconsFromSessionChunkUseCase(tenantConfiguration)
    }

    fun getBuildBeaconsFromByteArrayUseCase(): BuildBeaconsFromByteArrayUseCase {
        return BuildBeaconsFromByteArrayUseCase(tenantConfiguration)
    }

    fun getBuildBeaconFromSelfMonitoringDataUseCase(): BuildBeaconFromSelfMonitoringDataUseCase {
        return BuildBeaconFromSelfMonitoringDataUseCase(tenantConfiguration)
    }
}
