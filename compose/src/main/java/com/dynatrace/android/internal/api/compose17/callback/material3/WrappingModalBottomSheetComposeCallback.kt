/*
 * Wraps a graphics-layer block tied to a bottom sheet. Each time the block runs, the SheetState is
 * reported first, and then the original block is applied to the same scope.
 */
package com.dynatrace.android.internal.api.compose17.callback.material3

import androidx.compose.material3.SheetState
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi

class WrappingModalBottomSheetComposeCallback(
    private val drawerCallback: GraphicsLayerScope.() -> Unit,
    private val sheetState: SheetState
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayerScope: GraphicsLayerScope) {
        InstrumentorComposeApi.onSheetStateChange(sheetState)
        drawerCallback(graphicsLayerScope)
    }
}
