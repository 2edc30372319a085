/*
 * Closed set of self-monitoring data failures, reading or deleting; toString yields a readable
 * message rather than the class name.
 */
package com.dynatrace.android.sessionreplay.model

sealed class SelfMonitoringError {

    object NotFound: SelfMonitoringError() {
        override fun toString(): String {
            return "Cannot retrieve self monitoring data"
        }
    }

    object DeleteError: SelfMonitoringError() {
        override fun toString(): String {
            return "Error removing self monitoring data"
        }
    }
}
