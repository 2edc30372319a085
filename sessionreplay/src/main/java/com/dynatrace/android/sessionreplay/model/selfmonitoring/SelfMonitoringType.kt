package com.dynatrace.android.sessionreplay.model.selfmonitoring

/**
 * Enum class representing different types of self-monitoring metrics.
 *
 * @property value The integer value associated with each self-monitoring type.
 */
enum class SelfMonitoringType(val value: Int) {
    /**
     * Represents a full session metric.
     */
    FULL_SESSION_METRIC(0);

    /**
     * Returns the name of the enum constant.
     */
    override fun toString() =  name

    companion object {
        /**
         * Retrieves the [SelfMonitoringType] that matches the provided ID.
         *
         * @param id The integer representation of the self-monitoring type.
         * @return The corresponding [SelfMonitoringType] or default [FULL_SESSION_METRIC] if not found.
         */
        fun fromId(id: Int): SelfMonitoringType {
            // Every id maps to FULL_SESSION_METRIC, including unknown ones, so a stored value
            // never fails to resolve. A new constant needs its own branch here, or it reads back
            // as FULL_SESSION_METRIC.
            return when (id) {
                FULL_SESSION_METRIC.value -> FULL_SESSION_METRIC
                else -> FULL_SESSION_METRIC
            }
        }
    }
}
