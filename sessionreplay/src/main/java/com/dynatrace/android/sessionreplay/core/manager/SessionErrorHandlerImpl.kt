/*
 * Turns API errors from beacon sends into a BeaconResult and logs each one. An emergency stop ends
 * the session, while server, response-format and status errors go through the shared retry
 * counter. The result field is reset on each call and written by the retry lambdas, so the return
 * value is whatever the chosen branch or lambda last set.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.core.usecases.sync.DeleteAllSyncDataUseCase
import com.dynatrace.android.sessionreplay.model.APIError

internal class SessionErrorHandlerImpl(
    private val deleteAllSyncDataUseCase: DeleteAllSyncDataUseCase,
    private val sessionStopper: SessionStopper,
    private val retryManager: RetryManager
) : SessionErrorHandler {

    private var result: BeaconResult = BeaconResult.NETWORK_ERROR
    /**
     * Runs once the retry limit is reached: it deletes all sync data, stops the session with data
     * removal and reports STOP_ERROR. The trailing Unit gives the lambda the type () -> Unit.
     */
    private val onMaxRetries = {
        deleteAllSyncDataUseCase.start()
        sessionStopper.run(true)
        result = BeaconResult.STOP_ERROR
        Unit
    }

    /**
     * A retry within the limit also yields STOP_ERROR, so every error routed through manageRetry
     * returns STOP_ERROR.
     */
    private val onRetry = {
        result = BeaconResult.STOP_ERROR
    }

    override fun handleBeaconError(
        sendDescriptor: String,
        apiError: APIError
    ): BeaconResult {
        // Reset so that network, invalid-parameter and unmatched errors return NETWORK_ERROR
        // rather than a value left over from an earlier call.
        result = BeaconResult.NETWORK_ERROR
        when (apiError) {
            is APIError.GenericServerError -> {
                DTLogger.error("Server error $sendDescriptor: ${apiError.statusCode}")
                retryManager.manageRetry(onMaxRetries, onRetry)
            }
            is APIError.NetworkError -> {
                DTLogger.error("Network error $sendDescriptor")
            }
            is APIError.InvalidParameter -> {
                DTLogger.error("Invalid parameter $sendDescriptor: ${apiError.message}")
            }
            is APIError.EmergencyStop -> {
                DTLogger.error("Emergency stop $sendDescriptor")
                sessionStopper.run(true)
                result = BeaconResult.STOP_ERROR
            }
            is APIError.InvalidResponseFormat -> {
                DTLogger.error("Invalid response format $sendDescriptor")
                retryManager.manageRetry(onMaxRetries, onRetry)
            }
            is APIError.ResponseStatusError -> {
                DTLogger.error("Response 200 with status ERROR $sendDescriptor")
                retryManager.manageRetry(onMaxRetries, onRetry)
            }
            else -> {
                // We do nothing
            }
        }
        return result
    }

    override fun handleExpiredError() {
        sessionStopper.run(false)
    }
}
