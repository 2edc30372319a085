/*
 * Immutable pair of horizontal and vertical scroll deltas, compared by value.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class ScrollMetadata(val deltaX: Int, val deltaY: Int)
