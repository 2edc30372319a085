/*
 * Holds the view and window of compose content, wrapped in a UIView, plus its root LayoutInfo.
 * init must run before get can return anything, and get builds a fresh ViewHolder only while every
 * part is present.
 */
package com.dynatrace.android.internal.api.compose.model

import android.view.View
import android.view.Window
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.sessionreplay.tracking.model.UIView

/**
 * Keeps a mutable reference to the view, window and root layout of a compose content.
 */
class ComposeViewHolder {
    private var composeView: UIView? = null
    private var rootLayout: LayoutInfo? = null

    fun init(view: View, window: Window, layoutInfo: LayoutInfo) {
        rootLayout = layoutInfo
        composeView = UIView(view, window)
    }

    fun get(): ViewHolder? {
        val view = composeView?.view ?: return null
        val window = composeView?.window ?: return null
        val layoutInfo = rootLayout ?: return null

        return ViewHolder(view, window, layoutInfo)
    }

    /**
     * Only the view is dropped, and rootLayout stays set, yet get still returns null until init
     * runs again.
     */
    fun clear() {
        composeView = null
    }
}
