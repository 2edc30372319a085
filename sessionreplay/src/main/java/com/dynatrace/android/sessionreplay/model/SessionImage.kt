/*
 * Links a screenshot to its visit; each instance gets a fresh random UUID as its id unless one is
 * passed in.
 */
package com.dynatrace.android.sessionreplay.model

import java.io.Serializable
import java.util.UUID

internal data class SessionImage(
    val visitId: String,
    val screenshotId: String,
    val id: String = UUID.randomUUID().toString()
) : Serializable
