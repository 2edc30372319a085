/*
 * Extension helpers over Compose LayoutInfo that find a modifier element by type, check that a
 * node is attached, placed and non-empty, and build a UIComposeView from a ViewHolder and a
 * layout's view metadata.
 */
package com.dynatrace.android.internal.api.compose.util

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.model.ViewHolder
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.toViewMetadata

internal inline fun <reified T : Modifier.Element> LayoutInfo.getModifierOrNull(): T? {
    return try {
        // Any exception while reading modifier info yields null rather than propagating.
        this.getModifierInfo().find { it.modifier is T }?.modifier as T?
    } catch (_: Exception) {
        null
    }
}

internal fun LayoutInfo.isValid(): Boolean {
    // A zero-width or zero-height node fails this check even when it is attached and placed.
    return isAttached && isPlaced && hasSize() && this.coordinates.isAttached
}

private fun LayoutInfo.hasSize(): Boolean {
    return width > 0 && height > 0
}

/**
 * Defaults to the root layout and its semantics id, and returns null when no view metadata can be
 * built for that layout.
 */
internal fun ViewHolder.toUIComposeView(
    layoutInfo: LayoutInfo = rootLayout,
    viewId: String = layoutInfo.semanticsId.toString(),
): UIComposeView? =
    layoutInfo.toViewMetadata(viewId)?.let { viewMetadata ->
        UIComposeView(
            view = viewMetadata,
            frame = view,
            window = window,
        )
    }
