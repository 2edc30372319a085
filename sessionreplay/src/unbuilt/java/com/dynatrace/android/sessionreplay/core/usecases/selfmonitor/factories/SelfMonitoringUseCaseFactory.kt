/*
 * Wires up the self-monitoring use cases. Each method builds a fresh instance on every call, and
 * all of them share the one repository, tenant configuration and serialization and session
 * factories given to the constructor. Construction follows a tree. The full-session use case is
 * built from the clean use case, the all-sessions use case and the per-session use case. The
 * per-session use case is in turn built from the metrics, serialization and save use cases.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.factories

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.CleanSelfMonitoringUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.DeleteSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.GenerateFSSelfMonitoringUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.GenerateSingleFSSelfMonitoringUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.GetAllSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.GetFSMetricsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.SaveSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.factories.SerializationUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.SessionUseCaseFactory
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository

internal class SelfMonitoringUseCaseFactory(
    private val sessionUseCaseFactory: SessionUseCaseFactory,
    private val serializeUseCaseFactory: SerializationUseCaseFactory,
    private val selfMonitoringRepository: SelfMonitoringRepository,
    private val tenantConfig: TenantConfiguration,
) {
    /**
     * The all-sessions use case is read as a property of the session factory rather than created
     * by a call here. A new cleaner and a new per-session use case are built for each result.
     */
    fun generateFullSessionSelfMonitoringUseCase(): GenerateFSSelfMonitoringUseCase {
        return GenerateFSSelfMonitoringUseCase(
            cleanSelfMonitoringUseCase(),
            sessionUseCaseFactory.getAllSessionsUseCase,
            generateFullSessionSelfMonitoringPerSessionUseCase(),
            tenantConfig,
        )
    }

    /**
     * The order of arguments follows the per-session flow: compute the metrics, serialize them,
     * then save the serialized text.
     */
    fun generateFullSessionSelfMonitoringPerSessionUseCase(): GenerateSingleFSSelfMonitoringUseCase {
        return GenerateSingleFSSelfMonitoringUseCase(
            getFullSessionMetricsUseCase(),
            serializeUseCaseFactory.serializeFullSessionSelfMonitoringUseCase(),
            saveSelfMonitoringDataUseCase(),
        )
    }

    fun cleanSelfMonitoringUseCase(): CleanSelfMonitoringUseCase {
        return CleanSelfMonitoringUseCase(
            selfMonitoringRepository,
        )
    }

    fun saveSelfMonitoringDataUseCase(): SaveSelfMonitoringDataUseCase {
        return SaveSelfMonitoringDataUseCase(
            selfMonitoringRepository,
        )
    }

    /**
     * The metrics use case gets its own event serializer from the serialization factory. It uses
     * that serializer to measure each event's JSON size.
     */
    fun getFullSessionMetricsUseCase(): GetFSMetricsUseCase {
        return GetFSMetricsUseCase(
            serializeUseCaseFactory.serializeEventUseCase(),
        )
    }

    /**
     * Reading and deleting stored data go through the same repository that saving and cleaning
     * use.
     */
    fun getAllSelfMonitoringDataUseCase(): GetAllSelfMonitoringDataUseCase =
        GetAllSelfMonitoringDataUseCase(
            selfMonitoringRepository,
        )

    fun deleteSelfMonitoringDataUseCase(): DeleteSelfMonitoringDataUseCase =
        DeleteSelfMonitoringDataUseCase(
            selfMonitoringRepository,
        )
}
