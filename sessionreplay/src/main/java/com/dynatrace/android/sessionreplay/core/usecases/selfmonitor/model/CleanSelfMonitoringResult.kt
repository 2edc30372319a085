package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model

import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData

/**
 * Represents the result of cleaning self-monitoring data.
 *
 * This data class holds two lists:
 * - [existingList]: The list of self-monitoring data that has remained after the cleaning process.
 * - [removedList]: The list of self-monitoring data that has been removed.
 *
 *
 * @property existingList The list of self-monitoring data after the cleaning process.
 * @property removedList The list of self-monitoring data that was removed during the cleaning.
 */
data class CleanSelfMonitoringResult(
    val existingList: List<SelfMonitoringSerializedData>,
    val removedList: List<SelfMonitoringSerializedData>
)
