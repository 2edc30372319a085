/*
 * Logs each APIError kind together with the sendDescriptor and maps it to a BeaconResult. License
 * and emergency-stop errors return STOP_ERROR after deleting all sync data or stopping the task
 * manager. Every other case, including a null error, returns NETWORK_ERROR.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.executor.TaskManager
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.core.usecases.sync.DeleteAllSyncDataUseCase
import com.dynatrace.android.sessionreplay.model.APIError

internal class BeaconErrorHandlerImpl(
    private val deleteAllSyncDataUseCase: DeleteAllSyncDataUseCase,
    private val taskManager: TaskManager,
) : BeaconErrorHandler {
    override fun handleApiError(
        sendDescriptor: String,
        apiError: APIError?,
    ): BeaconResult {
        // This default covers null and every error kind that does not stop work. Example: a
        // ServerError with status 500 is logged and yields NETWORK_ERROR.
        var result = BeaconResult.NETWORK_ERROR
        when (apiError) {
            is APIError.ServerError -> {
                DTLogger.error("Server error $sendDescriptor: ${apiError.statusCode}")
            }
            is APIError.NetworkError -> {
                DTLogger.error("Network error $sendDescriptor")
            }
            is APIError.InvalidParameter -> {
                DTLogger.error("Invalid parameter $sendDescriptor: ${apiError.message}")
            }
            is APIError.LicenseError -> {
                DTLogger.error("License error $sendDescriptor")
                // Sync data is deleted before STOP_ERROR is returned to the caller.
                deleteAllSyncDataUseCase.start()
                result = BeaconResult.STOP_ERROR
            }
            is APIError.EmergencyStop -> {
                DTLogger.error("Emergency stop $sendDescriptor")
                // Stopping the task manager is the only side effect in this case; no data is
                // deleted.
                taskManager.stop()
                result = BeaconResult.STOP_ERROR
            }
            is APIError.InvalidResponseFormat -> {
                DTLogger.error("Invalid response format $sendDescriptor")
            }
        }
        return result
    }
}
