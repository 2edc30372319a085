/*
 * Sends one blocking HTTP POST and turns the outcome into a Response. post builds the URL with
 * encoded query parameters, opens the connection, sets headers, streams the body, then reads the
 * status and body. A malformed URL returns InvalidParameter before any connection opens. An
 * IOException while writing or reading becomes NetworkError, and the connection is disconnected in
 * finally.
 */
package com.dynatrace.android.sessionreplay.core.connection.restclient

import com.dynatrace.android.logging.DTLogger
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

internal class SyncRestClient : RestClient {
    companion object {
        /**
         * Statuses at or above this count as server errors, so 404 or 503 give ServerError while
         * 204 gives Success.
         */
        private const val CODE_RANGE_CLIENT_ERROR = 400
    }

    override fun post(
        serverUrl: String,
        body: ByteArray,
        queryParams: Map<String, String>,
        headers: Map<String, String>,
        certificateValidation: Boolean
    ): Response {
        val url = try {
            buildURL(serverUrl, queryParams)
        } catch (ex: MalformedURLException) {
            // The exception detail is dropped; callers only get this fixed message.
            return Response.Error.InvalidParameter("Invalid serverUrl")
        }
        val connection = openConnection(url, certificateValidation)
        connection.requestMethod = "POST"
        setHeaders(connection, headers)
        return try {
            writeBody(connection, body)
            readResponse(connection)
        } catch (ex: IOException) {
            DTLogger.error("POST request failed with exception: ${ex.localizedMessage}")
            Response.Error.NetworkError(ex)
        } finally {
            connection.disconnect()
        }
    }

    private fun buildURL(
        serverUrl: String,
        queryParams: Map<String, String>
    ): URL {
        return if (queryParams.isEmpty()) {
            URL(serverUrl)
        } else {
            // For example, the map {q: "a b"} appends "?q=a+b" to serverUrl.
            URL("$serverUrl?${buildParams(queryParams)}")
        }
    }

    private fun buildParams(params: Map<String, String>): String {
        // Pairs are joined with & in the map's iteration order.
        return params.map { (key, value) -> "${utf8(key)}=${utf8(value)}" }.joinToString("&")
    }

    private fun readBody(inputStream: InputStream) = StringBuffer().apply {
        BufferedReader(InputStreamReader(inputStream)).use { reader ->
            var inputLine = reader.readLine()
            // readLine strips line terminators, so a multi-line body comes back as one joined
            // string.
            while (inputLine != null) {
                append(inputLine)
                inputLine = reader.readLine()
            }
        }
    }.toString()

    private fun setHeaders(connection: HttpURLConnection, headers: Map<String, String>) {
        headers.forEach { (key, value) ->
            connection.setRequestProperty(key, value)
        }
    }

    private fun readResponse(connection: HttpURLConnection): Response {
        // Reading responseCode can throw IOException, which post maps to NetworkError.
        if (connection.responseCode >= CODE_RANGE_CLIENT_ERROR) {
            // The error stream is null when the server sent no body
            return Response.Error.ServerError(
                connection.responseCode,
                connection.errorStream?.let { readBody(it) } ?: ""
            )
        }
        return Response.Success(
            connection.responseCode, readBody(connection.inputStream)
        )
    }

    private fun writeBody(connection: HttpURLConnection, body: ByteArray) {
        connection.doOutput = true
        // This must be set before outputStream is obtained, and exactly body.size bytes must then
        // be written.
        connection.setFixedLengthStreamingMode(body.size)
        // Closing the stream via use completes the upload before the response is read.
        DataOutputStream(connection.outputStream).use {
            it.write(body)
        }
    }

    private fun openConnection(url: URL, certificateValidation: Boolean): HttpURLConnection {
        return url.openConnection() as HttpURLConnection
    }

    private fun utf8(value: String): String = URLEncoder.encode(value, "UTF-8")
}
