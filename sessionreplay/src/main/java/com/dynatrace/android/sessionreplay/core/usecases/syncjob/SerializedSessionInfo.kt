/*
 * Bundles the built session chunk with the number of screenshot jobs stored.
 */
package com.dynatrace.android.sessionreplay.core.usecases.syncjob

import com.dynatrace.android.sessionreplay.model.SessionChunk

internal data class SerializedSessionInfo(
    val sessionChunk: SessionChunk?,
    val screenshotJobCount: Int
)
