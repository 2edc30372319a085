/*
 * Reads a view's identity, size and on-screen position, and defers code until layout gives the
 * view a nonzero size.
 */
package com.dynatrace.android.sessionreplay.tracking.extensions

import android.view.View
import android.view.ViewTreeObserver

import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata

internal fun View.getMetadata(): ViewMetadata {
    val location = this.location

    return ViewMetadata(
        viewId = this.hashCode().toString(),
        this.width,
        this.height,
        location[0],
        location[1],
    )
}

internal val View.metadata: ViewMetadata
    /**
     * The JVM name avoids a signature clash with `getMetadata()`.
     */
    @JvmName("viewMetadata")
    get() = getMetadata()

internal val View.location: IntArray
    get() {
        val location = IntArray(2)
        // Fills [x, y] screen coordinates; index 0 is x.
        getLocationOnScreen(location)
        return location
    }

internal fun View.hasValidId() = id != View.NO_ID

internal inline fun View.afterMeasured(crossinline f: View.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener stays registered until both measured sizes are positive. It then
            // removes itself before calling `f`, so `f` runs once.
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}
