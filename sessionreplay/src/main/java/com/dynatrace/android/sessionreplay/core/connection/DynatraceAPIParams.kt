/*
 * Bundles a beacon's visit id, payload bytes and keep-alive choice.
 */
package com.dynatrace.android.sessionreplay.core.connection

internal class DynatraceAPIParams(
    val visitId: String,
    val data: ByteArray,
    val keepConnectionAlive: Boolean = false
)
