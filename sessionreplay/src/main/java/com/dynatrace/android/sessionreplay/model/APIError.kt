package com.dynatrace.android.sessionreplay.model

/**
 * Errors returned on failed API calls.
 */
internal sealed class APIError {

    /**
     * The server returned http status code in range 400 - 599.
     *
     * @property statusCode the http status code returned by the server
     */
    internal data class GenericServerError(
        val statusCode: Int
    ) : APIError() {
        init {
            // Construction throws IllegalArgumentException for any status outside 400..599, so
            // this type only ever holds HTTP error codes.
            require(statusCode in 400..599)
        }

        /**
         * The printed label says ServerError rather than GenericServerError, so log searches must
         * use this text.
         */
        override fun toString(): String {
            return "APIError.ServerError(statusCode=$statusCode)"
        }
    }

    /**
     * An error occurred while the client was trying to reach the server.
     */
    internal object NetworkError: APIError() {
        override fun toString(): String {
            return "APIError.NetworkError"
        }
    }

    internal object EmergencyStop: APIError() {
        override fun toString(): String {
            return "APIError.EmergencyStop"
        }
    }

    /**
     * An invalid parameter was used.
     *
     * @property message custom message specifying why the operation failed
     */
    internal data class InvalidParameter (val message: String? = null) : APIError() {
        override fun toString(): String {
            return "APIError.InvalidParameter(message=$message)"
        }
    }

    /**
     * Invalid response received from server
     */
    internal data class InvalidResponseFormat(val message: String) : APIError() {
        override fun toString(): String {
            // Unlike the other cases, this text carries no APIError prefix.
            return "Invalid Response, not a json response: $message"
        }
    }

    internal object ResponseStatusError : APIError() {
        override fun toString(): String = "Response 200 with status Error"
    }
}
