package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.model.APIError

/**
 * Session Error Handler
 */
internal interface SessionErrorHandler {

    /**
     * handle Beacon Error
     */
    fun handleBeaconError(
        sendDescriptor: String,
        apiError: APIError
    ): BeaconResult

    /**
     * handle Expired error
     */
    fun handleExpiredError()
}
