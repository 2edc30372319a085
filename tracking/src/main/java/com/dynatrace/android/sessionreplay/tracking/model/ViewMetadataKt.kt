/*
 * Builds ViewMetadata from Compose layout data, taking position from positionInWindow truncated to
 * whole pixels. The LayoutInfo variant may override the size, returns null for empty sizes or any
 * exception, while the LayoutCoordinates variant always builds a result.
 */
package com.dynatrace.android.sessionreplay.tracking.model

import android.util.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntSize

/**
 * Converts the [LayoutInfo] to [ViewMetadata] with the given unique [id].
 */
fun LayoutInfo.toViewMetadata(
    id: String,
    size: Size? = null
): ViewMetadata? {
    return try {
        val positionInWindow = coordinates.positionInWindow()

        // toInt truncates toward zero, so an x of 12.9 becomes 12.
        val x = positionInWindow.x.toInt()
        val y = positionInWindow.y.toInt()

        val layoutSize = if (size != null) {
            IntSize(size.width, size.height)
        } else {
            coordinates.size
        }
        // A zero width or height, e.g. a size of 0x40, yields null instead of metadata.
        if (layoutSize.width > 0 && layoutSize.height > 0) {
            ViewMetadata(
                id,
                layoutSize.width,
                layoutSize.height,
                x,
                y
            )
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Converts the LayoutCoordinates to [ViewMetadata] with the given unique [id].
 */
fun LayoutCoordinates.toViewMetadata(
    id: String
): ViewMetadata {
    val positionInWindow = positionInWindow()
    return ViewMetadata(
        id,
        size.width,
        size.height,
        positionInWindow.x.toInt(),
        positionInWindow.y.toInt()
    )
}
