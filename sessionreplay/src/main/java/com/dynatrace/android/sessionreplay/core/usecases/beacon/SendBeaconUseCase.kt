/*
 * Sends one beacon through the API service and turns the transport Response into a Result holding
 * either the response body or an APIError. A successful body counts only if it parses as a JSON
 * object or array; in that case the retry counter is cleared and the body returned. Otherwise a
 * truncated copy is logged and wrapped in an InvalidResponseFormat error. Server errors are split
 * by status code, while network and parameter errors map directly to their APIError counterparts.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.connection.DynatraceAPIParams
import com.dynatrace.android.sessionreplay.core.connection.DynatraceAPIService
import com.dynatrace.android.sessionreplay.core.connection.restclient.Response
import com.dynatrace.android.sessionreplay.core.emergencystop.EMERGENCY_STOP_STATUS_CODE
import com.dynatrace.android.sessionreplay.core.manager.RetryManager
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.APIError
import com.dynatrace.android.sessionreplay.model.Result

import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Use case responsible for sending beacons to the backend, and handling the response.
 */
internal class SendBeaconUseCase(
    private val apiClient: DynatraceAPIService,
    private val retryManager: RetryManager
) :
    UseCase<SendBeaconUseCase.Params, Result<String, APIError>> {

    override fun start(params: Params): Result<String, APIError> {
        // The visit id, payload bytes and keep-alive flag are forwarded unchanged; this class adds
        // nothing to the request.
        val response = apiClient.sendBeacon(
            DynatraceAPIParams(
                params.visitId,
                params.data,
                params.keepConnectionAlive
            )
        )
        return when (response) {
            is Response.Success -> {
                val responseStr = response.data
                if (isValidResponseFormat(responseStr)) {
                    // A beacon that went through ends the run of failed attempts.
                    retryManager.clearCounter()
                    Result.Success(responseStr)
                } else {
                    // The min bound keeps substring in range, so a 40-character body is kept whole
                    // (0 to 40) instead of throwing, while a 500-character body is cut to its
                    // first 100.
                    val responseHundred =
                        responseStr.substring(0, min(COUNT_LOG_CHARS, responseStr.length))
                    DTLogger.api("Invalid response format: $responseHundred")
                    Result.Error(
                        APIError.InvalidResponseFormat(
                            responseHundred
                        )
                    )
                }
            }
            is Response.Error.NetworkError -> Result.Error(APIError.NetworkError)
            is Response.Error.InvalidParameter -> {
                Result.Error(APIError.InvalidParameter(response.message))
            }
            is Response.Error.ServerError -> {
                val statusCode = response.statusCode
                // Status 429 maps to EmergencyStop. Any other status becomes a generic server
                // error that carries the code.
                when (statusCode) {
                    EMERGENCY_STOP_STATUS_CODE -> Result.Error(APIError.EmergencyStop)
                    else -> Result.Error(APIError.GenericServerError(statusCode))
                }
            }
        }
    }

    /**
     * Tries an object first and an array only if that fails; "{}" and "[1]" pass, while "ok" fails
     * both parsers and gives false.
     */
    private fun isValidResponseFormat(jsonString: String): Boolean {
        try {
            JSONObject(jsonString)
        } catch (ex: JSONException) {
            try {
                JSONArray(jsonString)
            } catch (ex: JSONException) {
                return false
            }
        }
        return true
    }

    class Params(val visitId: String,
                 val data: ByteArray,
                 val keepConnectionAlive: Boolean = false) : UseCase.Params() {

        /**
         * Kotlin arrays compare by identity, so contentEquals is needed for two Params carrying
         * equal bytes to be equal.
         */
        override fun equals(other: Any?) = other === this || other is Params
                && visitId == other.visitId
                && data.contentEquals(other.data)
                && keepConnectionAlive == other.keepConnectionAlive

        /**
         * Mirrors equals by hashing the array content, so Params that are equal always yield the
         * same hash.
         */
        override fun hashCode(): Int {
            var result = visitId.hashCode()
            result = 31 * result + data.contentHashCode()
            result = 31 * result + keepConnectionAlive.hashCode()
            return result
        }
    }

    companion object {
        /**
         * Upper limit on how many body characters are logged and carried in the
         * InvalidResponseFormat error.
         */
        const val COUNT_LOG_CHARS = 100
    }
}
