/*
 * Captures a View hierarchy as a Bitmap by drawing it onto a software Canvas and then painting
 * masks over sensitive areas. takeScreenshot picks one of two paths. When the container is its own
 * root, the whole root is drawn and masked. Otherwise the root is still drawn and masked in full;
 * then the container's rectangle is cut out, and only its visible rectangles, as reported by the
 * occlusion handler, are copied into the result. The occlusion handler is refreshed at the start
 * of each path, before masking or cropping reads its rectangles. composeMaskedAreas is replaced on
 * every capture and read later during masking.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.view.View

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

class NativeScreenshotHandler(
    private val screenshotValidator: ScreenshotValidator,
    private val occlusionHandler: OcclusionHandler,
    private val nativeMaskingHandler: MaskingHandler<View>,
    private val composeMaskingHandler: MaskingHandler<List<MaskedArea>>,
) {

    // This represents potential masked areas of compose views.
    private var composeMaskedAreas: List<MaskedArea> = listOf()

    fun takeScreenshot(uiView: UIView): Bitmap? {
        // Stored before the size check so that the masking step reads this capture's Compose
        // areas. toList keeps a snapshot, so later changes to the UIView's list do not reach it.
        composeMaskedAreas = uiView.maskedAreas.toList()

        val view = uiView.containerView
        // A zero or negative size would make Bitmap.createBitmap throw, so such views return null
        // instead.
        if (view == null || view.width <= 0 || view.height <= 0) {
            DTLogger.tracking("Record: no view or no size with view=$view and ${view?.width}x${view?.height}")
            return null
        }

        // A root container goes straight to drawing and masking; any other container goes through
        // the validated, cropped path.
        val isRoot = uiView.containerView == uiView.containerView?.rootView
        val screenshot = if (isRoot) {
            takeFullScreenshot(view)
        } else {
            takePartialScreenshot(view)
        }

        DebugBitmapHelper.saveBitmap(view, screenshot)
        DebugOverlay.showDebugOverlay(uiView, screenshot)

        return screenshot
    }

    /**
     * This method takes a full screenshot of the root view
     * 1. Get the view to process
     * 2. First call to [OcclusionHandler.updateViews] to refresh the [DividedRectangles]
     * 3. Create the screenshot
     * 4. Return the masked bitmap
     */
    private fun takeFullScreenshot(view: View): Bitmap {
        val rootView = view.rootView

        // We refresh the visible rects BEFORE we take the screenshot.
        occlusionHandler.updateViews(rootView)
        return getRootBitmap(view)
    }

    /**
     * This method takes a partial screenshot of the view
     * 1. Get the root view
     * 2. Update the rects with [OcclusionHandler.refreshViews] and check if it should proceed with [ScreenshotValidator]
     * 3. If it's not possible to proceed: return null
     * 4. If we should proceed, create the snapshot
     */
    private fun takePartialScreenshot(view: View): Bitmap? {
        val rootView = view.rootView

        // We only refresh the visible rects but DO NOT update them.
        occlusionHandler.refreshViews(rootView)
        // When validation fails, the method returns null before any bitmap is allocated or drawn.
        if (!screenshotValidator.validate(view)) {
            DTLogger.info("Track: partial screenshot will be null")
            return null
        }
        return getPartialBitmap(view)
    }

    private fun getRootBitmap(view: View): Bitmap {
        val rootBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val rootCanvas = Canvas(rootBitmap)

        // Drawing errors are only logged, and masking still runs on whatever was drawn, so the
        // caller may get a partly blank bitmap rather than null.
        try {
            view.draw(rootCanvas)
        } catch (e: Exception) {
            DTLogger.error("Screenshot: Is not possible to get a screenshot: ${e.localizedMessage}")
        }

        val maskingStartNs = SystemClock.elapsedRealtimeNanos()
        // Native masks go on first and Compose masks second, both on the same canvas, so the later
        // masks paint over the earlier ones.
        nativeMaskingHandler.mask(view, rootCanvas, rootBitmap)
        // Compose masking runs only when Compose views are found under this view, and it uses the
        // areas stored by takeScreenshot.
        if (view.findComposeViews().isNotEmpty()) {
            composeMaskingHandler.mask(composeMaskedAreas, rootCanvas, rootBitmap)
        }
        val maskingEndNs = SystemClock.elapsedRealtimeNanos()
        // Dividing by a Double keeps the fraction: 2_500_000 ns becomes 2.5 and is logged as 2.50
        // ms.
        val maskingMs = (maskingEndNs - maskingStartNs) / NANOSECONDS_PER_MILLISECOND
        DTLogger.info(String.format("Occlusion TOTAL masking: %.2f ms", maskingMs))

        return rootBitmap
    }

    private fun getPartialBitmap(view: View): Bitmap? {
        // The pair holds the view's visible rectangles in first and the view's full rectangle in
        // second.
        val viewFrames = occlusionHandler.getViewFrames(view)
        val viewVisibleRects = viewFrames.first.rectangles
        val viewRect = viewFrames.second
        // This is null when the bounds computed against the root bitmap have no width or height.
        val viewBitmap = getPartialBitmapUnCropped(view, viewRect) ?: return null
        // The result has the view's full size, and only pixels under visible rectangles are copied
        // in, so occluded parts keep the new bitmap's initial transparent pixels.
        return Bitmap.createBitmap(
            viewRect.width(),
            viewRect.height(),
            Bitmap.Config.ARGB_8888
        ).also { finalPartialBitmap ->
            val canvas = Canvas(finalPartialBitmap)

            viewVisibleRects.forEach {
                // The same x and y serve as the source offset in viewBitmap and as the destination
                // on the canvas, so each piece stays where it was.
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

    private fun getPartialBitmapUnCropped(view: View, viewRect: Rect): Bitmap? {
        val rootView = view.rootView
        // The whole root is drawn and masked even for a small container, so masks from the entire
        // hierarchy are in place before the view's area is cut out.
        val rootBitmap = getRootBitmap(rootView)
        return drawPartialBitmapUnCropped(rootBitmap, viewRect)
    }

    private fun drawPartialBitmapUnCropped(
        rootBitmap: Bitmap,
        viewRect: Rect,
    ): Bitmap? {
        // Horizontal and vertical bounds are computed separately, against the root bitmap's width
        // and its height respectively.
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
         * This is a Double so that the division in getRootBitmap keeps fractions of a millisecond.
         */
        private const val NANOSECONDS_PER_MILLISECOND = 1_000_000.0
    }
}
