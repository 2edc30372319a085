/*
 * Carries a session's serialized JSON, its time span and the protocol version chosen.
 */
package com.dynatrace.android.sessionreplay.core.usecases.json

import com.dynatrace.android.sessionreplay.core.usecases.datajob.SessionTimeInfo
import org.json.JSONObject

internal class SerializedData(val data: JSONObject, val sessionInfo: SessionTimeInfo, val serializedVersion: Int)
