/*
 * Serializable record of a view's id, size and x/y position.
 */
package com.dynatrace.android.sessionreplay.tracking.model

import java.io.Serializable

data class ViewMetadata (
    val viewId: String,
    val viewWidth: Int,
    val viewHeight: Int,
    val positionX: Int,
    val positionY: Int
): Serializable
