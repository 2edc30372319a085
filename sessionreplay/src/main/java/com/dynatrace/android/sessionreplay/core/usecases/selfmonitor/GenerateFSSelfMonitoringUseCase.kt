/*
 * Creates full-session self-monitoring entries for stored sessions that do not have one yet, up to
 * a total limit. It runs only when the tenant flags enable collection. It first runs the cleanup
 * use case, which deletes old entries and returns the ones that remain. Each session whose visitId
 * is not yet covered is then passed to the single-session generator.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.manager.model.SelfMonitoringFlags
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult
import com.dynatrace.android.sessionreplay.core.usecases.session.GetAllSessionsUseCase

internal class GenerateFSSelfMonitoringUseCase(
    private val cleanSelfMonitoringUseCase: CleanSelfMonitoringUseCase,
    private val getAllSessionsUseCase: GetAllSessionsUseCase,
    private val generateSingleFSSelfMonitoringUseCase: GenerateSingleFSSelfMonitoringUseCase,
    private val tenantConfig: TenantConfiguration,
    private val maxElements: Int = MAX_ELEMENTS,
) : UseCaseNoParamsNorResult {

    override fun start() {
        if (!SelfMonitoringFlags(tenantConfig.selfMonitoringFlags).isFSSelfMonitoringCollectionEnabled()) return
        // If cleanup fails, the whole run stops here, so entries are never generated without first
        // checking which ones already exist.
        val selfMonitoringCleanResult = cleanSelfMonitoringUseCase.start().getOrNull() ?: return
        val allSessions = getAllSessionsUseCase.start()

        val generatedVisitIds = mutableSetOf<String>()
        allSessions.forEach { session ->
            if (selfMonitoringCleanResult.existingList.size + generatedVisitIds.size + 1 >= maxElements) return
            if (!(
                    selfMonitoringCleanResult.existingList.any { metric ->
                        metric.visitId == session.visitId
                    } || session.visitId in generatedVisitIds
                )
            ) {
                generateSingleFSSelfMonitoringUseCase.start(GenerateSingleFSSelfMonitoringUseCase.Params(session = session))
                // The visitId is recorded even if the single generator saved nothing. This stops
                // duplicate sessions in the same run, and it also counts toward the limit.
                generatedVisitIds.add(session.visitId)
            }
        }
    }

    companion object {
        private const val MAX_ELEMENTS = 100
    }
}
