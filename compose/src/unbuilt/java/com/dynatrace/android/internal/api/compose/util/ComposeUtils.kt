/*
 * Extensions on Compose LayoutInfo: find a modifier by type, test visibility, build a
 * UIComposeView from a ViewHolder, and walk to the root.
 */
package com.dynatrace.android.internal.api.compose.util

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.model.ViewHolder
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.toViewMetadata

internal inline fun <reified T> LayoutInfo.getModifierOrNull(): T? =
    try {
        // Returns the first modifier of type T, or null when none matches or the lookup throws.
        modifierInfo.firstOrNull { it.modifier is T }?.modifier as T
    } catch (e: Exception) {
        null
    }

/**
 * Whether the layout is attached, placed and has a size bigger than zero.
 */
internal fun LayoutInfo.isValid(): Boolean = isAttached && isPlaced && hasSize

private val LayoutInfo.hasSize: Boolean get() = width > 0 && height > 0

internal fun ViewHolder.toUIComposeView(
    layoutInfo: LayoutInfo = rootLayout,
    viewId: String = layoutInfo.semanticsId.toString(),
): UIComposeView? = layoutInfo.toViewMetadata(viewId)?.let { UIComposeView(it, view, window) }

/**
 * Recurses through parentInfo, and a node with no parent returns itself.
 */
internal fun LayoutInfo.getRootLayoutInfo(): LayoutInfo =
    parentInfo?.let { it.getRootLayoutInfo() } ?: this
