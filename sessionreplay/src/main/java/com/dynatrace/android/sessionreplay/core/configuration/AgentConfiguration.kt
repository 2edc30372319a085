/*
 * Read-only view of app, server and certificate-validation settings; appId and serverUrl may be
 * null.
 */
package com.dynatrace.android.sessionreplay.core.configuration

interface AgentConfiguration {
    val appId: String?
    val serverUrl: String?
    val serverId: Int
    val isCertificateValidationEnabled: Boolean
}
