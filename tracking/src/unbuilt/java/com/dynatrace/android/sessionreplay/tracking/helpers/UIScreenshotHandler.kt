/*
 * Captures a view either as a full masked root screenshot or as an image holding only the parts of
 * the view that are visible. takeScreenshot picks the path by whether the view is its own root,
 * and both paths draw the root view and mask that canvas. The partial path first asks
 * screenshotValidator, then gets visible frames and the view rectangle from occlusionHandler. It
 * crops the root bitmap to that rectangle and copies each visible piece into a fresh bitmap.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.validator.screenshot.ScreenshotValidator

internal class UIScreenshotHandler(
    private val screenshotValidator: ScreenshotValidator,
    private val maskingHandler: MaskingHandler,
    private val occlusionHandler: OcclusionHandler,
) {
    fun takeScreenshot(uiView: UIView): Bitmap? {
        val rootView = uiView.view

        if (rootView == null || rootView.width <= 0 || rootView.height <= 0) {
            DTLogger.tracking("Record: no view or no size with view=$rootView and ${rootView?.width}x${rootView?.height}")
            return null
        }

        // A view equal to its rootView is the top of its hierarchy, so the whole window is
        // captured. Any other view takes the partial path, which can yield null.
        val bitmap =
            if (uiView.view == uiView.view?.rootView) {
                takeFullScreenshot(rootView)
            } else {
                takePartialScreenshot(rootView)
            }

        DebugBitmapHelper.saveBitmap(rootView, bitmap)

        DebugOverlay.showDebugOverlay(uiView, bitmap)

        return bitmap
    }

    private fun takeFullScreenshot(rootView: View): Bitmap {
        // Occlusion data is refreshed from the root before drawing. The partial path does not call
        // updateViews; it only reads through getViewFrames.
        occlusionHandler.updateViews(rootView.rootView)
        return getRootBitmap(rootView)
    }

    private fun takePartialScreenshot(rootView: View): Bitmap? {
        if (!screenshotValidator.validate(rootView)) {
            DTLogger.info("Track: partial screenshot will be null")
            return null
        }

        return getPartialBitmap(rootView)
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
            DTLogger.error("Screenshot: Is not possible to get a screenshot: ${e.cause}")
        }
        // Masking runs after drawing even when draw threw, so the returned bitmap is masked
        // whatever was drawn.
        maskingHandler.mask(view, rootCanvas)
        return rootBitmap
    }

    private fun getPartialBitmap(finalPartialView: View): Bitmap? {
        // The first element carries the view's visible rectangles, and the second carries the
        // view's full rectangle, used for sizing and cropping.
        val (finalPartialViewVisibleRectangles, finalPartialViewRect) =
            occlusionHandler.getViewFrames(finalPartialView)

        val viewVisibleFrames = finalPartialViewVisibleRectangles.viewFrames
        val viewRect = finalPartialViewRect
        // Get the partial bitmap from the root area where the view should be
        // making sure we don't take data outside the root view.
        val viewBitmap = getPartialBitmapUnCropped(finalPartialView, viewRect) ?: return null

        // Create the bitmap with the same width and height we got for the view.
        val finalPartialBitmap =
            Bitmap.createBitmap(
                viewRect.width(),
                viewRect.height(),
                Bitmap.Config.ARGB_8888,
            )
        // Only visible pieces are drawn onto this canvas; the rest of the bitmap keeps its initial
        // pixels.
        val partialCanvas = Canvas(finalPartialBitmap)

        // Here we iterate to draw the visible pieces of bitmap in the canvas.
        viewVisibleFrames.forEach { piece ->
            val bitmapSize =
                BitmapSize.from(
                    piece,
                    viewRect,
                    finalPartialBitmap,
                    viewBitmap,
                )

            // Pieces with a zero or negative size are logged and skipped. The same x and y serve
            // as both the source crop and the destination offset, so each piece keeps its place.
            if (bitmapSize.width > 0 && bitmapSize.height > 0) {
                try {
                    val subViewBitmap =
                        Bitmap.createBitmap(
                            viewBitmap,
                            bitmapSize.x,
                            bitmapSize.y,
                            bitmapSize.width,
                            bitmapSize.height,
                        )

                    partialCanvas.drawBitmap(
                        subViewBitmap,
                        bitmapSize.x.toFloat(),
                        bitmapSize.y.toFloat(),
                        null,
                    )
                } catch (e: Exception) {
                    DTLogger.error("${e.stackTraceToString()}")
                    // A failing piece is logged and skipped, for example one whose rectangle runs
                    // past viewBitmap so that createBitmap throws. Later pieces are still drawn.
                    return@forEach
                }
            } else {
                DTLogger.tracking("Record: invalid size ${bitmapSize.width}x${bitmapSize.height}")
            }
        }

        // Returned even when no piece was drawn.
        return finalPartialBitmap
    }

    private fun getPartialBitmapUnCropped(
        finalPartialView: View,
        viewRect: Rect,
    ): Bitmap? {
        // Capture the root view frame
        val rootView = finalPartialView.rootView
        // The root is drawn and masked in full before cropping, so its masking carries into the
        // partial image.
        val rootBitmap = getRootBitmap(rootView)

        // Get the section of the root bitmap where the view should be
        // making sure we don't take data outside the root view.
        return drawPartialBitmapUnCropped(rootBitmap, viewRect)
    }

    private fun drawPartialBitmapUnCropped(
        rootBitmap: Bitmap,
        viewRect: Rect,
    ): Bitmap? {
        // viewRect becomes a start and a length per axis, clamped to the root bitmap. For example,
        // left=-20 and right=80 on a 1080-wide root gives start 0 and width 80.
        val (widthStartPos, width) =
            calculateBoundsInScreen(
                viewRect.left,
                viewRect.right - viewRect.left,
                rootBitmap.width,
            )

        val (top, height) =
            calculateBoundsInScreen(
                viewRect.top,
                viewRect.bottom - viewRect.top,
                rootBitmap.height,
            )
        // A rectangle wholly outside the root leaves a zero or negative length, so null is
        // returned and getPartialBitmap returns null too.
        if (width > 0 && height > 0) {
            return Bitmap.createBitmap(rootBitmap, widthStartPos, top, width, height)
        } else {
            DTLogger.tracking("Record: invalid size ${width}x$height")
            return null
        }
    }
}
