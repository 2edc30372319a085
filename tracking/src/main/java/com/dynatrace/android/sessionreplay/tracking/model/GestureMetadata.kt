/*
 * Holds a list of CheckpointMetadata entries, kept in the list's order.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class GestureMetadata(val checkpoints: List<CheckpointMetadata>)
