/*
 * Pairs an inputModificationId with one keystrokeValue string.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class KeystrokeMetadata(
    val inputModificationId: String,
    val keystrokeValue: String
)
