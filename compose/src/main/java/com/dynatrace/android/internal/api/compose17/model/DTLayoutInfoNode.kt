package com.dynatrace.android.internal.api.compose17.model

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo

/**
 * Node of the scroll, table and input-text modifiers; the handlers link it to the layout it sits on.
 */
internal class DTLayoutInfoNode : Modifier.Node() {
    var layoutInfo: LayoutInfo? = null
}
