/*
 * Holds one orientation value as a plain Int.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class ResolutionMetadata(val orientation: Int)
