/*
 * Tracks layout nodes carrying a DTMaskingModifier and reports their window rectangles as masked
 * areas. onAttach adds a node only when that modifier is found, and onDetach removes it. The
 * provider reads this shared list on each query. It skips nodes that are not attached, not placed
 * or have zero size, so stale or hidden entries yield no rectangle.
 */
package com.dynatrace.android.internal.api.compose.model

import android.graphics.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.positionInWindow
import com.dynatrace.android.internal.api.compose.util.getModifierOrNull
import com.dynatrace.android.internal.api.compose.util.isValid
import com.dynatrace.android.sessionreplay.tracking.configuration.ComposeMaskingAreasProvider

internal class ComposeMaskingLayoutHolder {
    private val maskedLayouts = mutableListOf<LayoutInfo>()

    val maskingLayoutProvider =
        object : ComposeMaskingAreasProvider {
            override fun getMaskedAreas(): List<Rect> {
                val validLayouts = maskedLayouts.filter { it.isValid() }
                return validLayouts.map { it.coordinates.toRect() }
            }
        }

    fun onAttach(layoutInfo: LayoutInfo) {
        val modifier = layoutInfo.getModifierOrNull<DTMaskingModifier>()
        if (modifier != null) {
            maskedLayouts.add(layoutInfo)
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        if (layoutInfo in maskedLayouts) {
            maskedLayouts.remove(layoutInfo)
        }
    }

    /**
     * The corner is pushed right and down to the parent's window position, but the size is kept,
     * so the box shifts rather than shrinks. For example, a parent at (0,100) and a 50x40 child at
     * (0,80) give Rect(0,100,50,140).
     */
    private fun LayoutCoordinates.toRect(): Rect {
        val position = positionInWindow()
        val parentPosition = parentCoordinates?.positionInWindow()
        val left =
            (
                if (parentPosition != null) {
                    parentPosition.x.coerceAtLeast(position.x)
                } else {
                    position.x
                }
            ).toInt()
        val top =
            (
                if (parentPosition != null) {
                    parentPosition.y.coerceAtLeast(position.y)
                } else {
                    position.y
                }
            ).toInt()
        return Rect(left, top, left + size.width, top + size.height)
    }
}
