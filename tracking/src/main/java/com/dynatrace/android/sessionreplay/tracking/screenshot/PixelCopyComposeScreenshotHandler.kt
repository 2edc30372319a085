/*
 * Captures a Compose view as a bitmap with its sensitive areas masked, delivering the result to a
 * callback that gets null when capture is not possible. takeScreenshot checks the view, then posts
 * work that copies the whole window's pixels with PixelCopy. When the copy completes on the main
 * thread, the masked areas are stored in a field, painted over the window bitmap by the masking
 * handler, and the result is cropped to the view's bounds from its metadata. The field is shared
 * state, so it must be set before mask reads it.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.annotation.RequiresApi
import androidx.core.graphics.createBitmap
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.helpers.DebugBitmapHelper
import com.dynatrace.android.sessionreplay.tracking.helpers.DebugOverlay
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskingHandler

/**
 * The PixelCopy request that takes a Window needs API 26, which is why the class is limited to
 * Android O and later.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal class PixelCopyComposeScreenshotHandler(
    private val composeMaskingHandler: MaskingHandler<List<MaskedArea>>
) {

    /**
     * Written in the copy callback just before mask runs; mask reads it instead of taking the
     * areas as a parameter.
     */
    private var composeMaskedAreas: List<MaskedArea> = listOf()

    fun takeScreenshot(uiComposeView: UIComposeView, function: (Bitmap?) -> Unit) {
        // Copied now because the callback uses the areas later on the main thread, after
        // uiComposeView may have changed.
        val maskedAreas = uiComposeView.maskedAreas.toList()

        val view = uiComposeView.containerView

        // Detached or unfocused views are rejected up front, and the callback gets null right away
        // rather than asynchronously.
        if(view == null  || !view.isAttachedToWindow || !view.hasWindowFocus()){
            DTLogger.tracking("Record: no view found")
            function(null)
            return
        }

        if (view.width <= 0 || view.height <= 0) {
            DTLogger.tracking(
                "Record: incorrect view size with view=$view" +
                        " and ${view.width}x${view.height}"
            )
            function(null)
            return
        }
        // Posting to the view's queue makes the window lookup and the copy run later on the UI
        // thread, so takeScreenshot returns before any result arrives.
        view.post {
            try {
                val window = uiComposeView.containerWindow ?: view.getWindow()

                // A null source rectangle copies the whole window, so the target bitmap must match
                // the decor view's full size.
                val rootBitmap =
                    createBitmap(window.decorView.width, window.decorView.height)

                PixelCopy.request(
                    window,
                    null,
                    rootBitmap,
                    { result ->
                        DTLogger.info("PixelCopy Screenshot finished")
                        if (result != PixelCopy.SUCCESS) {
                            DTLogger.tracking("Record: pixel copy failed with result=$result")
                            function(null)
                            return@request
                        }
                        // This must happen before mask, which reads composeMaskedAreas.
                        composeMaskedAreas = maskedAreas
                        val maskedBitmap = mask(rootBitmap)

                        val viewMetadata = uiComposeView.metadata
                        // Cropping happens after masking, so mask coordinates stay in full-window
                        // space.
                        val bitmap = drawPartialBitmapUnCropped(maskedBitmap,viewMetadata)

                        DebugBitmapHelper.saveBitmap(view, bitmap)
                        DebugOverlay.showDebugOverlay(uiComposeView, bitmap)
                        function(bitmap)
                    },
                    Handler(Looper.getMainLooper())
                )
            } catch (ex: Exception) {
                // Errors from bitmap creation or from the copy request are logged here.
                DTLogger.error("Error trying to get root bitmap: $ex")
            }
        }

    }

    private fun drawPartialBitmapUnCropped(rootBitmap: Bitmap, viewMetadata: ViewMetadata): Bitmap? {
        // Each axis yields a start offset and a size, computed from the view's position, its size
        // and the bitmap's size on that axis.
        val (left, width) = calculateBoundsInScreen(
            viewMetadata.positionX,
            viewMetadata.viewWidth,
            rootBitmap.width
        )
        val (top, height) = calculateBoundsInScreen(
            viewMetadata.positionY,
            viewMetadata.viewHeight,
            rootBitmap.height
        )

        // For example, a computed width of 0 makes this return null instead of calling
        // createBitmap, which rejects non-positive sizes.
        return if (width > 0 && height > 0) {
            Bitmap.createBitmap(rootBitmap, left, top, width, height)
        } else {
            DTLogger.tracking("Record: invalid size ${width}x$height")
            null
        }
    }

    private fun mask(bitmap: Bitmap): Bitmap {
        // apply compose masks
        val rootCanvas = Canvas(bitmap)
        // The masks are drawn through a canvas onto the same bitmap, so its pixels change in place
        // and the same object is returned.
        composeMaskingHandler.mask(composeMaskedAreas, rootCanvas, bitmap)
        return bitmap
    }
}
