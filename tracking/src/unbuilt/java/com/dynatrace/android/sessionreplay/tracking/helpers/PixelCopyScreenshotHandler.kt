/*
 * Captures a classic view with PixelCopy, masks it and, for a non-root view, keeps only its
 * visible parts. takeScreenshot checks the view, and getRootBitmap posts the capture to the view's
 * thread, copying the whole window into a root-sized bitmap. The copy listener then takes one of
 * two paths. The root view has its occlusion data updated and is masked in place. Any other view
 * must pass the screenshot validator; the masked root image is then cropped to its rect and
 * rebuilt from its visible frames. A failed copy, a rejected view or an empty crop reaches the
 * callback as null.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.PixelCopy
import android.view.View

import androidx.annotation.RequiresApi

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.model.ViewFrame
import com.dynatrace.android.sessionreplay.tracking.validator.screenshot.ScreenshotValidator

@RequiresApi(value = 26)
public class PixelCopyScreenshotHandler {
    private final val screenshotValidator: ScreenshotValidator
    private final val maskingHandler: MaskingHandler
    private final val occlusionHandler: OcclusionHandler

    public constructor(screenshotValidator: ScreenshotValidator, maskingHandler: MaskingHandler, occlusionHandler: OcclusionHandler) {
        this.screenshotValidator = screenshotValidator
        this.maskingHandler = maskingHandler
        this.occlusionHandler = occlusionHandler
    }

    public fun takeScreenshot(uiView: UIView, function: Function1<Bitmap?, Unit>) {
        val view: View? = uiView.view
        // A null view returns silently and a zero-sized one returns after logging; neither calls
        // the callback.
        if (view == null) {
            return
        }
        else if (view.width <= 0 || view.height <= 0) {
            DTLogger.tracking("Record: no view or no size with view=$view and ${view.width}x${view.height}")
            return
        }
        else {
            getRootBitmap(uiView, function)
            return
        }
    }

    private final fun getRootBitmap(uiView: UIView, function: Function1<Bitmap?, Unit>) {
        val view: View? = uiView.view
        if (view == null) {
            return
        }
        else {
            view.post {
                try {
                    // Sized to the root view because PixelCopy fills the whole window. A zero root
                    // size makes createBitmap throw, which the catch below logs without calling
                    // back.
                    val rootBitmap: Bitmap = Bitmap.createBitmap(view.getRootView().getWidth(), view.getRootView().getHeight(), Bitmap.Config.ARGB_8888)
                    val window = uiView.window ?: getWindow(view)
                    // A null source rect copies the entire window, and the listener runs on the
                    // view's handler.
                    PixelCopy.request(window, null, rootBitmap, { copyResult ->
                        if (copyResult != PixelCopy.SUCCESS) {
                            DTLogger.error("Error trying to get root bitmap: PixelCopy result $copyResult")
                            function(null)
                            return@request
                        }
                        DTLogger.info("Screenshot is done!!")
                        // The root view is captured whole, any other view is cut out of the root capture
                        val bitmap: Bitmap? = if (view == view.rootView) takeFullScreenshot(view, rootBitmap) else takePartialScreenshot(view, rootBitmap)
                        DebugBitmapHelper.saveBitmap(view, bitmap)
                        DebugOverlay.showDebugOverlay(uiView, bitmap)
                        function(bitmap)
                    }, view.getHandler())
                } catch (ex: Exception) {
                    DTLogger.error("Error trying to get root bitmap: $ex")
                }
            }
        }
    }

    private final fun takeFullScreenshot(view: View, rootBitmap: Bitmap): Bitmap {
        // Occlusion data is updated from the root first, and masking then queries the same
        // occlusion handler.
        occlusionHandler.updateViews(view.rootView)
        return mask(view, rootBitmap)
    }

    private final fun takePartialScreenshot(view: View, rootBitmap: Bitmap): Bitmap? {
        if (!screenshotValidator.validate(view)) {
            DTLogger.info("Track: partial screenshot will be null")
            return null
        }
        else {
            return getPartialBitmap(view, rootBitmap)
        }
    }

    private final fun mask(view: View, bitmap: Bitmap): Bitmap {
        maskingHandler.mask(view, Canvas(bitmap))
        return bitmap
    }

    private final fun getPartialBitmap(view: View, rootBitmap: Bitmap): Bitmap? {
        // getViewFrames returns the view's visible frames and its rect. The rect sets both the
        // crop and the size of the result.
        val viewFrames: Pair<DividedRectangles, Rect> = occlusionHandler.getViewFrames(view)
        val viewVisibleFrames: List<ViewFrame> = viewFrames.first.viewFrames
        val viewRect: Rect = viewFrames.second
        val viewBitmap: Bitmap? = getPartialBitmapUnCropped(view, viewRect, rootBitmap)
        if (viewBitmap == null) {
            return null
        }
        else {
            // The result has the full rect's size but receives only the pixels inside visible
            // frames. Everything else keeps the new bitmap's initial content.
            val finalPartialBitmap: Bitmap = Bitmap.createBitmap(viewRect.width(), viewRect.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(finalPartialBitmap)
            for (visibleFrame in viewVisibleFrames) {
                // Each piece is cut from viewBitmap at BitmapSize's x and y and drawn back at that
                // same offset, so it keeps its place. A frame without a positive size is logged
                // and skipped, and a failing cut is logged while the loop moves on.
                val bitmapSize = BitmapSize.Companion.from(visibleFrame, viewRect, finalPartialBitmap, viewBitmap)
                if (bitmapSize.width > 0 && bitmapSize.height > 0) {
                    try {
                        val createBitmap: Bitmap = Bitmap.createBitmap(viewBitmap, bitmapSize.x, bitmapSize.y, bitmapSize.width, bitmapSize.height)
                        canvas.drawBitmap(createBitmap, bitmapSize.x.toFloat(), bitmapSize.y.toFloat(), null)
                    }
                    catch (e: Exception) {
                        DTLogger.error(e.stackTraceToString())
                    }
                    continue
                }
                DTLogger.tracking("Record: invalid size ${bitmapSize.width}x${bitmapSize.height}")
            }
            return finalPartialBitmap
        }
    }

    private final fun getPartialBitmapUnCropped(view: View, viewRect: Rect, rootBitmap: Bitmap): Bitmap? {
        // Passes the root view rather than this view, so masking searches the whole tree and draws
        // into the shared root bitmap before the crop.
        val bitmap = mask(view.rootView, rootBitmap)
        return drawPartialBitmapUnCropped(bitmap, viewRect)
    }

    private final fun drawPartialBitmapUnCropped(rootBitmap: Bitmap, viewRect: Rect): Bitmap? {
        // Converts the rect to a start and a length per axis. For example, left 100 and right 400
        // give start 100 and length 300, resolved against the root width.
        val (x, width) = calculateBoundsInScreen(
            start = viewRect.left,
            viewLength = viewRect.right - viewRect.left,
            rootLength = rootBitmap.width
        )
        val (y, height) = calculateBoundsInScreen(
            start = viewRect.top,
            viewLength = viewRect.bottom - viewRect.top,
            rootLength = rootBitmap.height
        )

        // A crop without a positive width and height yields null, which getPartialBitmap passes on
        // as a null screenshot.
        if (width > 0 && height > 0) {
            return Bitmap.createBitmap(rootBitmap, x, y, width, height)
        } else {
            DTLogger.tracking("Record: invalid size ${width}x${height}")

            return null
        }
    }
}
