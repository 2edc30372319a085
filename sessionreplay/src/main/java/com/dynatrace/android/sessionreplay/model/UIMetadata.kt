/*
 * Holds a serializable view size, position and masking state; data class equality covers all six
 * fields.
 */
package com.dynatrace.android.sessionreplay.model

import java.io.Serializable

data class UIMetadata(
    val height: Int,
    val width: Int,
    val positionX: Int,
    val positionY: Int,
    val isMasked: Boolean,
    val maskColor: String? = null
) : Serializable {

    override fun toString(): String {
        // A null maskColor is left out of the text instead of being printed as null.
        return if (maskColor != null) {
            "UIMetadata(height=$height, width=$width, positionX=$positionX, positionY=$positionY, isMasked=$isMasked, maskColor=$maskColor)"
        } else {
            "UIMetadata(height=$height, width=$width, positionX=$positionX, positionY=$positionY, isMasked=$isMasked)"
        }
    }
}
