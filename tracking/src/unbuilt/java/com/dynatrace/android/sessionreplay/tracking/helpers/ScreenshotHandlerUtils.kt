/*
 * Geometry and window helpers for the screenshot handlers: clamping a view's span to its root
 * bitmap, finding a view's window from its context, and reading the status bar height with a
 * fallback.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Rect
import android.view.ContextThemeWrapper
import android.view.View
import android.view.Window

const val DEFAULT_STATUS_BAR_HEIGHT = 60

/**
 * Returns the clamped start and the clamped length, not an end coordinate. For example,
 * start=1000, viewLength=200, rootLength=1080 gives (1000, 80), and start=-20, viewLength=100
 * gives (0, 80).
 */
internal fun calculateBoundsInScreen(
    start: Int,
    viewLength: Int,
    rootLength: Int,
): Pair<Int, Int> =
    if (start >= 0) {
        val end: Int = if (viewLength < (rootLength - start)) viewLength else (rootLength - start)
        Pair(start, end)
    } else {
        val end: Int = if ((start + viewLength) < rootLength) (start + viewLength) else rootLength
        val start1: Int = if (start < 0) 0 else start
        Pair(start1, end)
    }

internal val View.window: Window
    get() =
        when (val context = context) {
            is Activity -> (context).window
            is ContextThemeWrapper ->
                ((findViewById<View>(android.R.id.content).context as ContextThemeWrapper).baseContext as Activity).window
            is ContextWrapper -> (findViewById<View>(android.R.id.content).context as Activity).window
            else -> throw IllegalArgumentException("Not able to get the window for context: $context")
        }

/**
 * Any failure, including the window getter throwing, yields DEFAULT_STATUS_BAR_HEIGHT.
 */
internal val View.statusBarHeight: Int
    get() =
        runCatching {
            Rect().let {
                this.window.decorView.getWindowVisibleDisplayFrame(it)
                it.top
            }
        }.getOrDefault(DEFAULT_STATUS_BAR_HEIGHT)
