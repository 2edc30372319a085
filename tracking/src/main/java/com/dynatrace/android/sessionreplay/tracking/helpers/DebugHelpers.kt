/*
 * Debug output of the screenshot handlers; both act only in debug builds (TrackingConfig.isDebug).
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.model.UIContainer

internal object DebugBitmapHelper {
    fun saveBitmap(view: View, bitmap: Bitmap?) {
        // Does nothing outside debug builds or without a bitmap, so release builds write no file
        // here.
        if (!TrackingConfig.isDebug || bitmap == null) return
        // The millisecond timestamp gives each capture its own file name unless two saves fall in
        // the same millisecond.
        val file = java.io.File(view.context.cacheDir, "dt_screenshot_${System.currentTimeMillis()}.png")
        // use closes the stream even when compress throws; PNG is lossless, so the quality of 100
        // has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        DTLogger.tracking("Screenshot saved to ${file.path}")
    }
}

internal object DebugOverlay {
    fun showDebugOverlay(container: UIContainer, bitmap: Bitmap?) {
        if (!TrackingConfig.isDebug) return
        // A missing view or bitmap is logged as null instead of throwing.
        DTLogger.tracking("Screenshot of ${container.view?.javaClass?.simpleName}: ${bitmap?.width}x${bitmap?.height}")
    }
}

/**
 * Offset and size of one visible rectangle inside the view's bitmap, clamped to both bitmaps.
 */
internal class BitmapSize(val x: Int, val y: Int, val width: Int, val height: Int) {
    companion object {
        /**
         * Negative offsets are clamped to 0, but width and height can come out zero or negative,
         * so callers check them.
         */
        fun from(visibleRect: Rect, viewRect: Rect, target: Bitmap, source: Bitmap): BitmapSize {
            val x = (visibleRect.left - viewRect.left).coerceAtLeast(0)
            val y = (visibleRect.top - viewRect.top).coerceAtLeast(0)
            // Example: visible left 150 and right 300, view left 100, target width 180, wider
            // source: x is 50 and width is min(200, 180) minus 50, so 130.
            val width = minOf(visibleRect.right - viewRect.left, target.width, source.width) - x
            val height = minOf(visibleRect.bottom - viewRect.top, target.height, source.height) - y
            return BitmapSize(x, y, width, height)
        }
    }
}
