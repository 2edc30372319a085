/*
 * Holds an inputModificationId, name, nullable field and value, but no duration.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class InputStartMetadata(
    val inputModificationId: String,
    val name: String,
    val field: String?,
    val value: String
)
