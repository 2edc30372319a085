/*
 * Extension helpers that look up a modifier by type, check that a layout node is attached, placed
 * and sized, and build a UIComposeView from a ViewHolder.
 */
package com.dynatrace.android.internal.api.compose.util

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.model.ViewHolder
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.toViewMetadata

/**
 * Returns the first modifier of type T in the node's modifier list; any exception while reading
 * gives null.
 */
internal inline fun <reified T> LayoutInfo.getModifierOrNull(): T? = try {
    getModifierInfo().firstOrNull { it.modifier is T }?.modifier as T
} catch (ignore: Exception) {
    null
}

internal fun LayoutInfo.isValid(): Boolean = isAttached && isPlaced && coordinates.isAttached && coordinates.hasSize()

private fun LayoutCoordinates.hasSize() = size.width > 0 && size.height > 0

/**
 * By default this uses the holder's root layout, and its semanticsId becomes the id, so 5 gives
 * "5". Missing metadata returns null.
 */
internal fun ViewHolder.toUIComposeView(
    layoutInfo: LayoutInfo = this.rootLayout,
    viewId: String = layoutInfo.semanticsId.toString(),
): UIComposeView? {
    val viewMetadata = layoutInfo.toViewMetadata(viewId) ?: return null
    return UIComposeView(viewMetadata, view, window)
}
