package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.manager.model.SessionStateConfiguration

/**
 * The implementation treats every type other than NEW_SESSION as a status change.
 */
interface SrParamCalculator {

    /**
     * Defines the different type of notifications
     */
    enum class NotificationType {
        NEW_SESSION,
        STATUS_CHANGED
    }

    /**
     * Responsible to calculate the SR param based on the [SessionStateConfiguration]
     * Returns the SR string value
     */
    fun calculate(
        notificationType: NotificationType,
        sessionStateConfig: SessionStateConfiguration
    ): String
}
