/*
 * Captures a Compose-backed view by drawing its whole root view into a bitmap and cutting out the
 * rectangle described by the view's metadata. takeScreenshot checks that the view has a size,
 * getPartialBitmap checks the metadata, and drawPartialBitmapUnCropped draws the root and crops it
 * with calculateBoundsInScreen. The result goes to the debug bitmap and overlay helpers before it
 * is returned. No masking or occlusion handling is applied on this path.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata

internal class UIComposeScreenshotHandler(
) {
    fun takeScreenshot(uiComposeView: UIComposeView): Bitmap? {
        val rootView = uiComposeView.view

        if (rootView == null || rootView.width <= 0 || rootView.height <= 0) {
            DTLogger.tracking("Record: no view or no size with view=$rootView and ${rootView?.width}x${rootView?.height}")
            return null
        }

        val bitmap = getPartialBitmap(uiComposeView) ?: return null

        DebugBitmapHelper.saveBitmap(rootView, bitmap)

        DebugOverlay.showDebugOverlay(uiComposeView, bitmap)

        return bitmap
    }

    private fun getPartialBitmap(uiComposeView: UIComposeView): Bitmap? {
        val metadata = uiComposeView.metadata

        // Metadata size is checked on its own because the crop uses the metadata position and size
        // rather than the view's bounds.
        if (metadata.viewWidth <= 0 || metadata.viewHeight <= 0) {
            DTLogger.tracking("Record: invalid view metadata")
            return null
        }

        return uiComposeView.view?.let {
            val rootView = it.rootView

            drawPartialBitmapUnCropped(rootView, metadata)
        }
    }

    private fun getRootBitmap(view: View): Bitmap {
        val rootBitmap =
            Bitmap.createBitmap(
                view.width,
                view.height,
                Bitmap.Config.ARGB_8888,
            )
        val rootCanvas = Canvas(rootBitmap)
        try {
            view.draw(rootCanvas)
        } catch (e: Exception) {
            // A failed draw still returns the bitmap, which may be blank or only partly drawn.
            DTLogger.error("Screenshot: Is not possible to get a screenshot: ${e.cause}")

            return rootBitmap
        }

        return rootBitmap
    }

    private fun drawPartialBitmapUnCropped(
        rootView: View,
        metadata: ViewMetadata,
    ): Bitmap? {
        val rootBitmap = getRootBitmap(rootView)

        // Position and size come from metadata, clamped to the root bitmap. A view wholly off
        // screen, such as positionX=1200 on a 1080-wide root, ends with a negative length and
        // returns null below.
        val (widthStartPos, width) =
            calculateBoundsInScreen(
                metadata.positionX,
                metadata.viewWidth,
                rootBitmap.width,
            )

        val (top, height) =
            calculateBoundsInScreen(
                metadata.positionY,
                metadata.viewHeight,
                rootBitmap.height,
            )
        if (width > 0 && height > 0) {
            return Bitmap.createBitmap(rootBitmap, widthStartPos, top, width, height)
        } else {
            DTLogger.tracking("Record: invalid size ${width}x$height")
            return null
        }
    }
}
