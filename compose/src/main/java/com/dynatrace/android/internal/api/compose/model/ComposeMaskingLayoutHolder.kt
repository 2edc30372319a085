/*
 * Supplies session replay with the screen areas to mask. Compose layouts flagged as masked are
 * kept per host view and converted to window rectangles, while native Views registered through
 * onAddView are keyed by their layout and measured by a native provider. getMaskedAreas joins both
 * lists; native areas stay empty until initNativeMasking has created that provider, which shares
 * this holder's occlusion handler.
 */
package com.dynatrace.android.internal.api.compose.model

import android.graphics.Rect
import android.view.View
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.positionInWindow
import com.dynatrace.agent.compose.userinteraction.utils.isMasked
import com.dynatrace.android.internal.api.compose.util.isValid
import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.configuration.ComposeMaskingAreasProvider
import com.dynatrace.android.sessionreplay.tracking.helpers.OcclusionHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.NativeMaskingAreasProvider
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import kotlin.ranges.coerceAtLeast

class ComposeMaskingLayoutHolder {

    private val occlusionHandler = OcclusionHandler.create()
    private var nativeMaskingAreasProvider: NativeMaskingAreasProvider? = null
    private val maskedLayouts: MutableMap<View, MutableSet<LayoutInfo>> = mutableMapOf()
    private val maskedViews: MutableMap<LayoutInfo, View> = mutableMapOf()

    val maskingLayoutProvider: ComposeMaskingAreasProvider = object : ComposeMaskingAreasProvider {
        override fun getMaskedAreas(): List<MaskedArea> {
            val composeMaskedAreas = maskedLayouts.values
                .flatten()
                .filter { it.isValid() }
                .map { layout -> MaskedArea(layout.coordinates.toRect()) }
            val nativeMaskedAreas = updatedMaskedViewAreas()

            return composeMaskedAreas + nativeMaskedAreas
        }

        override fun initNativeMasking(
            maskingValidator: MaskingValidator,
            configurationHolder: TrackingConfigurationHolder,
        ) {
            nativeMaskingAreasProvider = NativeMaskingAreasProvider(
                configurationHolder,
                maskingValidator,
                occlusionHandler
            )
        }
    }

    private fun updatedMaskedViewAreas(): MutableList<MaskedArea> {
        val maskedAreas = mutableListOf<MaskedArea>()

        maskedViews.forEach {
            val hostView = it.value
            // The shared occlusion handler is refreshed with this view before the provider, which
            // was built with that same handler, computes its areas.
            occlusionHandler.updateViews(hostView)

            val areas = nativeMaskingAreasProvider?.getMaskedAreas(hostView).orEmpty()
            maskedAreas.addAll(areas)
        }
        return maskedAreas
    }

    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        if (layoutInfo.isMasked()) {
            maskedLayouts.getOrPut(androidComposeView) { mutableSetOf() }.add(layoutInfo)
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        maskedLayouts.values.forEach { layoutSet -> layoutSet.remove(layoutInfo) }
        // Detaching a layout also drops its native View, whereas onDetachedFromWindow clears only
        // the Compose layouts of that host.
        maskedViews.remove(layoutInfo)
    }

    fun onDetachedFromWindow(androidComposeView: View) {
        maskedLayouts.remove(androidComposeView)
    }

    fun onAddView(view: View, layoutInfo: LayoutInfo) {
        // A later call for the same layout replaces the stored View.
        maskedViews[layoutInfo] = view
    }

    /**
     * Each edge takes the larger of parent and child position; for example, a parent at (0, 100)
     * and a child reported at (-3, 120) with size 50 by 40 give Rect(0, 120, 50, 160). With no
     * parent the child position is used as is, and toInt truncates the float positions.
     */
    private fun LayoutCoordinates.toRect(): Rect {
        val childPosition = this.positionInWindow()
        val parentPosition = parentCoordinates?.run {
            positionInWindow()
        }

        // Compose views located at the edge of their parent may report a position beyond the parent's edge,
        // hence the position is kept at least at the parent's position
        return Rect(
            (parentPosition?.x?.coerceAtLeast(childPosition.x) ?: childPosition.x).toInt(),
            (parentPosition?.y?.coerceAtLeast(childPosition.y) ?: childPosition.y).toInt(),
            (parentPosition?.x?.coerceAtLeast(childPosition.x) ?: childPosition.x).toInt() + size.width,
            (parentPosition?.y?.coerceAtLeast(childPosition.y) ?: childPosition.y).toInt() + size.height
        )
    }
}
