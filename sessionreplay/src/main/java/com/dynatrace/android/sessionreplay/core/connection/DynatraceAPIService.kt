/*
 * Sends one beacon and returns the resulting Response to the caller.
 */
package com.dynatrace.android.sessionreplay.core.connection

import com.dynatrace.android.sessionreplay.core.connection.restclient.Response

internal interface DynatraceAPIService {
    fun sendBeacon(params: DynatraceAPIParams): Response
}
