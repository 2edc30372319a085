/*
 * Sends a beacon by posting its payload to the configured server through the REST client and
 * returns the client's response. The app id and server URL are checked first, and the query
 * parameters and headers are built anew on each call.
 */
package com.dynatrace.android.sessionreplay.core.connection

import com.dynatrace.android.agent.Version
import com.dynatrace.android.sessionreplay.core.configuration.AgentConfiguration
import com.dynatrace.android.sessionreplay.core.connection.restclient.Response
import com.dynatrace.android.sessionreplay.core.connection.restclient.RestClient
import com.dynatrace.android.sessionreplay.core.utils.currentTime

internal class SyncDynatraceAPIService(
    private val restClient: RestClient,
    private val agentConfig: AgentConfiguration,
) : DynatraceAPIService {

    override fun sendBeacon(params: DynatraceAPIParams): Response {
        val applicationId = agentConfig.appId
        // A missing or empty app id or server URL returns an InvalidParameter error without
        // calling the REST client.
        if (applicationId.isNullOrEmpty()) {
            return Response.Error.InvalidParameter("appId is null or empty")
        }
        val serverUrl = agentConfig.serverUrl
        if (serverUrl.isNullOrEmpty()) {
            return Response.Error.InvalidParameter("serverUrl is null or empty")
        }
        // The time is read on each call, so a repeated send carries a new tx value. The si value
        // comes from the params' visit id.
        val queryParams: Map<String, String> = mapOf(
            "type" to "m",
            "pt" to "2",
            "cts" to "0",
            "resp" to "json",
            "tt" to "mraandroid",
            "srvid" to agentConfig.serverId.toString(),
            "app" to applicationId,
            "va" to Version.getFullVersion(),
            "tx" to currentTime().toString(),
            "si" to params.visitId,
        )
        // The Connection header follows keepConnectionAlive: true sends keep-alive, and false, the
        // default, sends close.
        val headers: Map<String, String> = mapOf(
            "Content-Type" to CONTENT_TYPE_BINARY,
            "Connection" to if (params.keepConnectionAlive) CONNECTION_KEEP_ALIVE else CONNECTION_CLOSE
        )
        return restClient.post(
            serverUrl,
            params.data,
            queryParams,
            headers,
            agentConfig.isCertificateValidationEnabled,
        )
    }

    companion object {
        private const val CONTENT_TYPE_BINARY = "application/octet-stream"
        private const val CONNECTION_KEEP_ALIVE = "keep-alive"
        private const val CONNECTION_CLOSE = "close"
    }
}
