package com.dynatrace.android.internal.api.compose14.model

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo

/**
 * Node of the scroll, table and input-text modifiers; the handlers link it to the layout it sits on.
 */
class DTLayoutInfoNode : Modifier.Node() {
    var layoutInfo: LayoutInfo? = null
}
