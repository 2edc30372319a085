/*
 * Captures a rectangular area of the screen for custom events, either asynchronously through
 * PixelCopy from the window or synchronously by drawing the root view. Both paths first clip the
 * requested rect to the screen size from getScreenRect using calculateIntersection. The PixelCopy
 * path reports through the onScreenshot callback, and the draw path returns the bitmap. Each shown
 * failure yields null after logging, and successful captures are also passed to the debug bitmap
 * and overlay helpers.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.PixelCopy
import android.view.WindowManager
import android.view.WindowMetrics
import androidx.annotation.RequiresApi
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.helpers.DebugBitmapHelper
import com.dynatrace.android.sessionreplay.tracking.helpers.DebugOverlay
import com.dynatrace.android.sessionreplay.tracking.model.UIContainer

internal class CustomAreaScreenshotHandler {

    /**
     * PixelCopy.request with a Window needs API 26, which is why the annotation is present.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun takePixelCopyScreenshot(
        rootContainer: UIContainer,
        rect: Rect,
        onScreenshot: (bitmap: Bitmap?) -> Unit,
    ) {
        val rootView = rootContainer.containerView
        val window = rootContainer.containerWindow
        if (rootView == null || window == null) {
            DTLogger.error("Can't take screenshot for custom event -> RootView or Window is null")
            onScreenshot(null)
            return
        }
        // Work is posted to the view's thread, and each shown branch ends in one onScreenshot
        // call, with null on failure.
        rootView.post {
            try {
                val context: Context = rootView.context
                // Example: a rect of (-10, 50, 2000, 400) on a 1080x2400 screen clips to (0, 50,
                // 1080, 400), giving a 1080x350 bitmap.
                val finalRect = calculateIntersection(rect, getScreenRect(context))
                // If the rect lies fully off screen, the width or height is zero or negative,
                // createBitmap throws, and the catch reports null.
                val bitmap: Bitmap = Bitmap.createBitmap(finalRect.width(), finalRect.height(), Bitmap.Config.ARGB_8888)

                PixelCopy.request(
                    window,
                    finalRect,
                    bitmap,
                    { copyResult ->
                        if (copyResult != PixelCopy.SUCCESS) {
                            // Any result other than SUCCESS leaves the bitmap unusable, so null is
                            // reported and the debug helpers are skipped.
                            DTLogger.error("PixelCopy screenshot failed with result: $copyResult")
                            onScreenshot(null)
                            return@request
                        }
                        // Code to be executed upon screenshot completion
                        DebugBitmapHelper.saveBitmap(rootView, bitmap)
                        DebugOverlay.showDebugOverlay(rootContainer, bitmap)
                        DTLogger.info("PixelCopy Screenshot done!")
                        onScreenshot(bitmap)
                    },
                    rootView.handler,
                )
            } catch (ex: Exception) {
                DTLogger.error("Error trying to take custom screenshot: $ex")
                onScreenshot(null)
            }
        }
    }

    /**
     * This is the synchronous counterpart. It draws on the caller's thread and returns the result
     * directly.
     */
    fun takeScreenshot(rootContainer: UIContainer, rect: Rect): Bitmap? {
        val rootView = rootContainer.containerView
        if (rootView == null) {
            DTLogger.error("Can't take screenshot for custom event -> RootView null")
            return null
        }
        try {
            // Create a Bitmap of the entire View
            val wholeBitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
            // Use the View's draw method to draw it on the canvas
            val canvas = Canvas(wholeBitmap)
            // The whole root view is drawn first, and the crop below is taken from it.
            rootView.draw(canvas)
            // Crop the Bitmap according to the specified area
            val context: Context = rootView.context
            val finalRect = calculateIntersection(rect, getScreenRect(context))
            // The clipped rect is used directly as pixel offsets into the root view's bitmap. An
            // area that extends past that bitmap makes createBitmap throw, and the catch turns
            // that into null.
            val croppedBitmap = Bitmap.createBitmap(wholeBitmap, finalRect.left, finalRect.top, finalRect.width(), finalRect.height())

            DebugBitmapHelper.saveBitmap(rootView, croppedBitmap)
            DebugOverlay.showDebugOverlay(rootContainer, croppedBitmap)
            DTLogger.info("Screenshot done!")
            return croppedBitmap
        } catch (ex: Exception) {
            DTLogger.error("Error trying to take custom screenshot: $ex")
        }
        return null
    }

    /**
     * Clamps each edge to the screen rect. Non-overlapping rects give left greater than right, not
     * an empty Rect.
     */
    private fun calculateIntersection(customRect: Rect, screenRect: Rect): Rect {
        val left = customRect.left.coerceAtLeast(screenRect.left)
        val top = customRect.top.coerceAtLeast(screenRect.top)
        val right = customRect.right.coerceAtMost(screenRect.right)
        val bottom = customRect.bottom.coerceAtMost(screenRect.bottom)
        return Rect(left, top, right, bottom)
    }

    private fun getScreenRect(context: Context): Rect {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // API 29 and below read the real display metrics through the older display API, while API
        // 30 and above use the current window bounds. Both return a rect anchored at 0,0, so only
        // the size matters.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            val display = windowManager.defaultDisplay
            val displayMetrics = DisplayMetrics()

            display.getRealMetrics(displayMetrics)

            return Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        } else {
            val currentWindowMetrics: WindowMetrics = windowManager.currentWindowMetrics
            return Rect(0, 0, currentWindowMetrics.bounds.width(), currentWindowMetrics.bounds.height())
        }
    }
}
