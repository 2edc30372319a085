/*
 * Read-only bundle of view, window and root layout, which ComposeViewHolder.get builds.
 */
package com.dynatrace.android.internal.api.compose.model

import android.view.View
import android.view.Window
import androidx.compose.ui.layout.LayoutInfo

class ViewHolder(
    val view: View,
    val window: Window,
    val rootLayout: LayoutInfo,
)
