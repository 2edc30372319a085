/*
 * Captures a window's actual pixels asynchronously with PixelCopy, then masks them and, for
 * non-root containers, crops them, handing the result to a callback. takeScreenshot checks the
 * container. getRootBitmap then posts to the view's queue, allocates a root-sized bitmap and
 * requests the copy. The copy listener runs on the main looper and picks the full or the partial
 * path. Both paths write masks straight into the copied bitmap through mask, and the partial path
 * then cuts out the container and keeps only its visible rectangles. The Compose masked areas are
 * stored in a field at call time and read when the listener runs.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View

import androidx.annotation.RequiresApi

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.helpers.BitmapSize
import com.dynatrace.android.sessionreplay.tracking.helpers.DebugBitmapHelper
import com.dynatrace.android.sessionreplay.tracking.helpers.DebugOverlay
import com.dynatrace.android.sessionreplay.tracking.helpers.DividedRectangles
import com.dynatrace.android.sessionreplay.tracking.helpers.OcclusionHandler
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskingHandler
import com.dynatrace.android.sessionreplay.tracking.utils.findComposeViews
import com.dynatrace.android.sessionreplay.tracking.validator.screenshot.ScreenshotValidator

/**
 * PixelCopy.request taking a Window requires API 26.
 */
@RequiresApi(26)
class PixelCopyNativeScreenshotHandler(
    private val screenshotValidator: ScreenshotValidator,
    private val occlusionHandler: OcclusionHandler,
    private val maskingHandler: MaskingHandler<View>,
    private val composeMaskingHandler: MaskingHandler<List<MaskedArea>>,
) {

    // This represents potential masked areas of compose views.
    private var composeMaskedRects: List<MaskedArea> = listOf()

    /**
     * Results arrive only through function. The early returns here and the exception logged in
     * getRootBitmap never call it, so a caller cannot count on receiving even a null.
     */
    fun takeScreenshot(
        uiView: UIView,
        function: (Bitmap?) -> Unit,
    ) {
        // A null container returns silently, without logging and without calling function.
        val view = uiView.containerView ?: return

        if (view.width <= 0 || view.height <= 0) {
            DTLogger.tracking("Record: no view or no size with view=$view and ${view.width}x${view.height}")
            return
        }

        getRootBitmap(uiView, function)
    }

    private fun getRootBitmap(uiView: UIView, function: (Bitmap?) -> Unit) {
        // The null check is repeated because the UIView is passed on, not the view already
        // checked.
        val view = uiView.containerView ?: return
        // Copied now and stored in the field only when this call's copy has finished, so masking
        // never uses the areas of a later call.
        val maskedAreas = uiView.maskedAreas.toList()

        // post defers the capture to the view's message queue, so the copy starts after work
        // already queued there.
        view.post {
            try {
                // The bitmap is sized from the root view, not the container, because PixelCopy
                // fills it from the whole window.
                val rootBitmap = Bitmap.createBitmap(
                    view.rootView.width,
                    view.rootView.height,
                    Bitmap.Config.ARGB_8888
                )

                // Get the hosting window of this container view
                // to capture the actual pixel content
                val window = uiView.containerWindow ?: view.getWindow()

                // A null source rectangle copies the entire window. A failed copy gives null, and
                // the listener is delivered on the main looper.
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
                        composeMaskedRects = maskedAreas
                        // Root or partial is decided only after the copy finishes, against the
                        // view's root at that moment.
                        val isRoot = view == view.rootView
                        val screenshot = if (isRoot) {
                            takeFullScreenshot(view, rootBitmap)
                        } else {
                            takePartialScreenshot(view, rootBitmap)
                        }

                        DebugBitmapHelper.saveBitmap(view, screenshot)
                        DebugOverlay.showDebugOverlay(uiView, screenshot)
                        // function receives null when the partial path fails validation or leaves
                        // no bounds to crop.
                        function(screenshot)
                    },
                    Handler(Looper.getMainLooper())
                )
            } catch (ex: Exception) {
                // Only errors thrown while allocating or requesting end up here, and function is
                // not called for them.
                DTLogger.error("Error trying to get root bitmap: $ex")
            }
        }
    }

    /**
     * This method takes a full screenshot of the root view
     * 1. Get the view to process
     * 2. First call to [OcclusionHandler.updateViews] to refresh the [DividedRectangles]
     * 3. Mask the captured bitmap
     * 4. Return the masked bitmap
     */
    private fun takeFullScreenshot(view: View, rootBitmap: Bitmap): Bitmap {
        val rootView = view.rootView

        // We refresh the visible rects BEFORE we take the screenshot.
        occlusionHandler.updateViews(rootView)
        // Masking happens in place, so the returned bitmap is the same instance that PixelCopy
        // filled.
        return mask(view, rootBitmap)
    }

    /**
     * This method takes a partial screenshot of the view
     * 1. Get the root view
     * 2. Update the rects with [OcclusionHandler.refreshViews] and check if it should proceed with [ScreenshotValidator]
     * 3. If it's not possible to proceed: return null
     * 4. If we should proceed, create the snapshot
     */
    private fun takePartialScreenshot(view: View, rootBitmap: Bitmap): Bitmap? {
        val rootView = view.rootView

        // We only refresh the visible rects but DO NOT update them.
        occlusionHandler.refreshViews(rootView)
        // When validation fails, the method returns null and the copied pixels go unused.
        if (!screenshotValidator.validate(view)) {
            DTLogger.info("Track: partial screenshot will be null")
            return null
        }
        return getPartialBitmap(view, rootBitmap)
    }

    private fun mask(
        view: View,
        rootBitmap: Bitmap,
    ): Bitmap {
        // Apply masking
        val maskingStartNs = SystemClock.elapsedRealtimeNanos()
        // The canvas wraps rootBitmap, so every mask is painted into the copied pixels themselves.
        val rootCanvas = Canvas(rootBitmap)
        maskingHandler.mask(view, rootCanvas, rootBitmap)
        if (view.findComposeViews().isNotEmpty()) {
            // Compose masking runs only when Compose views are found under this view, and it uses
            // the areas stored by takeScreenshot.
            composeMaskingHandler.mask(composeMaskedRects, rootCanvas, rootBitmap)
        }
        val maskingEndNs = SystemClock.elapsedRealtimeNanos()
        // Dividing by a Double keeps the fraction: 2_500_000 ns is logged as 2.50 ms.
        val maskingMs = (maskingEndNs - maskingStartNs) / NANOSECONDS_PER_MILLISECOND
        DTLogger.info(String.format("Occlusion TOTAL masking (PixelCopy): %.2f ms", maskingMs))

        return rootBitmap
    }

    private fun getPartialBitmap(view: View, rootBitmap: Bitmap): Bitmap? {
        // The pair holds the view's visible rectangles in first and the view's full rectangle in
        // second.
        val viewFrames = occlusionHandler.getViewFrames(view)
        val viewVisibleRects = viewFrames.first.rectangles
        val viewRect = viewFrames.second
        // This is null when the bounds computed against the root bitmap have no width or height.
        val viewBitmap = getPartialBitmapUnCropped(view, viewRect, rootBitmap) ?: return null
        // The result has the view's full size, and only pixels under visible rectangles are copied
        // in, so occluded parts stay transparent.
        return Bitmap.createBitmap(
            viewRect.width(),
            viewRect.height(),
            Bitmap.Config.ARGB_8888
        ).also { finalPartialBitmap ->
            val canvas = Canvas(finalPartialBitmap)

            viewVisibleRects.forEach {
                // The same x and y serve as the source offset in viewBitmap and as the destination
                // on the canvas, so each piece keeps its place.
                val positions = BitmapSize.from(
                    it,
                    viewRect,
                    finalPartialBitmap,
                    viewBitmap
                )

                if (positions.width > 0 && positions.height > 0) {
                    // A rectangle that fails is logged and skipped, so the remaining rectangles
                    // are still copied.
                    try {
                        val croppedBitmap = Bitmap.createBitmap(
                            viewBitmap,
                            positions.x,
                            positions.y,
                            positions.width,
                            positions.height
                        )

                        canvas.drawBitmap(
                            croppedBitmap,
                            positions.x.toFloat(),
                            positions.y.toFloat(),
                            null
                        )
                    } catch (e: Exception) {
                        DTLogger.error(e.stackTraceToString())
                    }
                } else {
                    DTLogger.tracking("Record: invalid size ${positions.width}x${positions.height}")
                }
            }
        }
    }

    private fun getPartialBitmapUnCropped(
        view: View,
        viewRect: Rect,
        rootBitmap: Bitmap
    ): Bitmap? {
        val rootView = view.rootView

        // Masking uses the root view rather than the container, so masks from the whole hierarchy
        // are in place before the container's rectangle is cut out.
        return drawPartialBitmapUnCropped(mask(rootView, rootBitmap), viewRect)
    }

    private fun drawPartialBitmapUnCropped(
        rootBitmap: Bitmap,
        viewRect: Rect,
    ): Bitmap? {
        // Horizontal and vertical bounds are computed separately, against the copied bitmap's
        // width and its height respectively.
        val (x, width) = calculateBoundsInScreen(
            viewRect.left,
            viewRect.width(),
            rootBitmap.width
        )

        val (y, height) = calculateBoundsInScreen(
            viewRect.top,
            viewRect.height(),
            rootBitmap.height
        )

        if (width <= 0 || height <= 0) {
            DTLogger.tracking("Record: invalid size ${width}x$height")
            return null
        }

        return Bitmap.createBitmap(rootBitmap, x, y, width, height)
    }

    companion object {
        /**
         * This is a Double so that the division in mask keeps fractions of a millisecond.
         */
        private const val NANOSECONDS_PER_MILLISECOND = 1_000_000.0
    }
}
