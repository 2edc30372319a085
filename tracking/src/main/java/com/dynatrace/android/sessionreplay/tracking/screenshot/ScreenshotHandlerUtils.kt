/*
 * Clips a view's span to its root along one axis, and finds the Activity window behind a view's
 * context.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.Window
import kotlin.math.max
import kotlin.math.min

fun calculateBoundsInScreen(
    start: Int,
    viewLength: Int,
    rootLength: Int
): Pair<Int, Int> {
    // Returns the clamped start and the visible length. For example, start 10, view 50 and root 40
    // give (10, 30), while start -10, view 50 and root 100 give (0, 40).
    val end =
        if (start >= 0) {
            min(viewLength, rootLength - start)
        } else {
            min(start + viewLength, rootLength)
        }
    return max(0, start) to end
}

fun View.getWindow(): Window {
    return context.getActivity()?.window
        ?: throw IllegalArgumentException("Not able to get the window for context: $context")
}

/**
 * Unwraps baseContext until an Activity appears; reaching a context that is not a wrapper ends the
 * walk with null.
 */
internal fun Context.getActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}
