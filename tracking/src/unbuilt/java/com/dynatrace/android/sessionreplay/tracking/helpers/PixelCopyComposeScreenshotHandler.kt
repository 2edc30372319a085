/*
 * Captures a Compose-hosted view by copying its window's pixels with PixelCopy and cropping the
 * copy to the view's metadata position and size. takeScreenshot checks the view, then posts the
 * work to the view's thread. There a bitmap the size of the root view receives the window copy.
 * The copy listener crops it, hands the result to the debug helpers and then to the caller's
 * callback, which gets null when the crop is empty.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import android.view.PixelCopy

import androidx.annotation.RequiresApi

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata

@RequiresApi(value = 26)
public class PixelCopyComposeScreenshotHandler : Any() {
    public fun takeScreenshot(uiComposeView: UIComposeView, function: (Bitmap?) -> Unit) {
        val view = uiComposeView.view
        val viewMetadata = uiComposeView.metadata
        if (view == null) {
            DTLogger.tracking("Record: no view found")
            return
        }
        // A missing or zero-sized view returns before posting, and the callback is not called in
        // that case.
        if (view.width <= 0 || view.height <= 0) {
            DTLogger.tracking("Record: incorrect view size with view=$view and ${view.width}x${view.height}")
            return
        }

        view.post {
            try {
                val rootBitmap: Bitmap = Bitmap.createBitmap(
                    view.rootView.width,
                    view.rootView.height,
                    Bitmap.Config.ARGB_8888
                )
                val window = uiComposeView.window ?: getWindow(view)

                // A null source rect copies the whole window, and the listener runs on the view's
                // handler. A failed copy is only logged, so the callback is not called.
                PixelCopy.request(window, null, rootBitmap, { copyResult ->
                    if (copyResult != PixelCopy.SUCCESS) {
                        DTLogger.tracking("Record: pixel copy failed with result $copyResult")
                        return@request
                    }
                    DTLogger.info("Screenshot is done!!")
                    val partialBitmap =
                        drawPartialBitmapUnCropped(rootBitmap, viewMetadata)
                    DebugBitmapHelper.saveBitmap(view, partialBitmap)
                    DebugOverlay.showDebugOverlay(uiComposeView, partialBitmap)
                    function(partialBitmap)
                }, view.handler)
            } catch (ex: Exception) {
                DTLogger.error("Error trying to get root bitmap: $ex")
            }
        }
    }

    private fun drawPartialBitmapUnCropped(rootBitmap: Bitmap, viewMetadata: ViewMetadata): Bitmap? {
        // The crop uses the metadata's position and size rather than the live view's, with each
        // axis resolved by calculateBoundsInScreen against the root bitmap's length.
        val (x, width) = calculateBoundsInScreen(
            start = viewMetadata.positionX,
            viewLength = viewMetadata.viewWidth,
            rootLength = rootBitmap.width
        )
        val (y, height) = calculateBoundsInScreen(
            start = viewMetadata.positionY,
            viewLength = viewMetadata.viewHeight,
            rootLength = rootBitmap.height
        )

        if (width > 0 && height > 0) {
            return Bitmap.createBitmap(
                rootBitmap,
                x,
                y,
                width,
                height
            )
        } else {
            DTLogger.tracking("Record: invalid size ${width}x${height}")
            return null
        }
    }
}
