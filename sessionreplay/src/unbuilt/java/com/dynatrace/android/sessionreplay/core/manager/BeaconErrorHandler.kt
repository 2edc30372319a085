/*
 * Contract for turning a failed beacon send, described by sendDescriptor and a possibly null
 * APIError, into a BeaconResult.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.model.APIError

internal interface BeaconErrorHandler {
    fun handleApiError(
        sendDescriptor: String,
        apiError: APIError?,
    ): BeaconResult
}
