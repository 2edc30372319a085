/*
 * Declares a POST call taking a body, query parameters and headers, with certificate validation
 * switched per call, returning a Response.
 */
package com.dynatrace.android.sessionreplay.core.connection.restclient

internal interface RestClient {
    fun post(
        serverUrl: String,
        body: ByteArray,
        queryParams: Map<String, String>,
        headers: Map<String, String>,
        certificateValidation: Boolean
    ): Response
}
