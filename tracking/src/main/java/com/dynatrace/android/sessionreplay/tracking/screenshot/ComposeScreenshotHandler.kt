/*
 * Captures a bitmap of one Compose view by drawing its whole root view, masking it and cropping it
 * to the view's bounds. takeScreenshot stores the view's masked areas in composeMaskedAreas,
 * checks the container size, then passes through getPartialBitmap and drawPartialBitmapUnCropped.
 * getRootBitmap reads those stored areas, so they must be set by takeScreenshot before any drawing
 * happens. Every failed check logs and returns null.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.helpers.DebugBitmapHelper
import com.dynatrace.android.sessionreplay.tracking.helpers.DebugOverlay
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskingHandler

internal class ComposeScreenshotHandler(
    private val composeMaskingHandler: MaskingHandler<List<MaskedArea>>,
) {
    /**
     * Masked areas for the capture in progress; getRootBitmap reads whatever the latest
     * takeScreenshot call stored here.
     */
    private var composeMaskedAreas: List<MaskedArea> = emptyList()

    fun takeScreenshot(uiComposeView: UIComposeView): Bitmap? {
        // map builds a new list, so later changes to the view's list do not affect this capture.
        composeMaskedAreas = uiComposeView.maskedAreas.map { it }
        val view = uiComposeView.containerView
        // A missing or unmeasured container returns null before any bitmap is allocated.
        if (view == null || view.width <= 0 || view.height <= 0) {
            DTLogger.tracking("Record: no view or no size with view=$view and ${view?.width}x${view?.height}")
            return null
        }
        return getPartialBitmap(uiComposeView)?.also {
            DebugBitmapHelper.saveBitmap(view, it)
            DebugOverlay.showDebugOverlay(uiComposeView, it)
        }
    }

    private fun getPartialBitmap(uiComposeView: UIComposeView): Bitmap? {
        val viewMetadata = uiComposeView.metadata
        // The metadata size is checked separately because the crop below uses the metadata, not
        // the container's measured size.
        if (viewMetadata.viewWidth <= 0 || viewMetadata.viewHeight <= 0) {
            DTLogger.tracking("Record: invalid view metadata")
            return null
        }
        return drawPartialBitmapUnCropped(uiComposeView)
    }

    private fun getRootBitmap(view: View): Bitmap {
        val rootBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val rootCanvas = Canvas(rootBitmap)
        // If draw throws, the error is logged and the bitmap, possibly only partly drawn, is still
        // masked and returned.
        try {
            view.draw(rootCanvas)
        } catch (e: Exception) {
            DTLogger.error("Screenshot: Is not possible to get a screenshot: ${e.localizedMessage}")
        }
        // Masks are drawn after the content so they cover it on the same canvas.
        composeMaskingHandler.mask(composeMaskedAreas, rootCanvas)
        return rootBitmap
    }

    private fun drawPartialBitmapUnCropped(uiComposeView: UIComposeView): Bitmap? {
        val compose = uiComposeView.containerView
        val rootView = compose?.rootView
        if (rootView == null) {
            DTLogger.tracking("Draw partial: invalid compose view container, no rootView")
            return null
        }
        val rootBitmap = getRootBitmap(rootView)
        val viewMetadata = uiComposeView.metadata
        // calculateBoundsInScreen returns an offset and a length, fitted against the root bitmap's
        // width here and its height below.
        val (x, width) = calculateBoundsInScreen(
            viewMetadata.positionX,
            viewMetadata.viewWidth,
            rootBitmap.width,
        )
        val (y, height) = calculateBoundsInScreen(
            viewMetadata.positionY,
            viewMetadata.viewHeight,
            rootBitmap.height,
        )
        // A crop with no width or height has nothing to show, so null is returned instead of
        // creating a bitmap.
        if (width <= 0 || height <= 0) {
            DTLogger.tracking("Record: invalid size ${width}x$height")
            return null
        }
        return Bitmap.createBitmap(rootBitmap, x, y, width, height)
    }
}
