package com.dynatrace.android.sessionreplay.core.connection.restclient

/**
 * Wrapper class for Http response from backend.
 * Response is sealed because new implementations are not expected.
 */
internal sealed class Response {
    /**
     * Success covers every status below 400; data is the body text with its line breaks removed.
     */
    data class Success(val statusCode: Int, val data: String) : Response()
    sealed class Error : Response() {
        data class ServerError(val statusCode: Int, val errorMessage: String) : Error()
        data class NetworkError(val exception: Exception) : Error()
        data class InvalidParameter(val message: String? = null) : Error()
    }
}
