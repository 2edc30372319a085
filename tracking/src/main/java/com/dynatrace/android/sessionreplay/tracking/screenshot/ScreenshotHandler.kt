/*
 * Captures a screenshot of a native view or a Compose container, or of a rectangle within a root
 * container, and passes the bitmap to a callback. Each capture first chooses a path. When allowed,
 * it uses the asynchronous PixelCopy-based handlers. Otherwise it uses the synchronous handlers,
 * whose result is handed to the callback straight away. Before capture, containers are rebuilt
 * with the Compose masked areas currently known.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.helpers.DynatraceTestIdlingResource
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.UIContainer
import com.dynatrace.android.sessionreplay.tracking.model.UIView

internal class ScreenshotHandler(
    private val configHolder: TrackingConfigurationHolder,
    private val pixelCopyNativeScreenshotHandler: PixelCopyNativeScreenshotHandler,
    private val pixelCopyComposeScreenshotHandler: PixelCopyComposeScreenshotHandler,
    private val nativeScreenshotHandler: NativeScreenshotHandler,
    private val composeScreenshotHandler: ComposeScreenshotHandler,
    private val customAreaScreenshotHandler: CustomAreaScreenshotHandler
) {
    /**
     * This is read through on every access, so a change in the configuration holder takes effect
     * without rebuilding this handler.
     */
    val isColorMaskingEnabled
        get() = configHolder.isColorMaskingEnabled

    fun takeScreenshot(
        uiContainer: UIContainer,
        onScreenshot: (Bitmap?) -> Unit
    ) {
        // Each container is swapped for a copy holding the masked areas known at this moment, so
        // masking matches the state when the capture runs, not when it was requested.
        when (uiContainer) {
            is UIView -> takeViewScreenshot(addMasking<UIView>(uiContainer), onScreenshot)
            is UIComposeView -> takeComposeScreenshot(addMasking<UIComposeView>(uiContainer), onScreenshot)
        }
    }

    fun takeScreenshotDelayed(
        uiContainer: UIContainer,
        delay: Long,
        onScreenshot: (Bitmap?) -> Unit
    ) {
        val containerView = uiContainer.containerView
        // The capture is posted to the container view's message queue and runs after delay
        // milliseconds; masked areas are read only then. Without a view, the callback gets null at
        // once and nothing is scheduled.
        if (containerView != null) {
            containerView.postDelayed({ takeScreenshot(uiContainer, onScreenshot) }, delay)
        } else {
            onScreenshot(null)
        }
    }

    fun takeAreaScreenshot(
        rootContainer: UIContainer,
        area: Rect,
        onScreenshot: (Bitmap?) -> Unit
    ) {
        if (canUsePixelcopy()) {
            // The idling counter goes up before the asynchronous copy and comes down only after
            // the caller's callback has run. Tests waiting on it therefore treat the capture as
            // pending until the result is delivered.
            DynatraceTestIdlingResource.increment("ScreenshotHandler: takeAreaScreenshot")
            val combinedLambda: (Bitmap?) -> Unit = {
                onScreenshot(it)
                DynatraceTestIdlingResource.decrement("ScreenshotHandler: takeAreaScreenshot lambda")
            }
            customAreaScreenshotHandler.takePixelCopyScreenshot(rootContainer, area, combinedLambda)
        } else {
            // In this synchronous path the bitmap, which may be null, is delivered on the calling
            // thread before this method returns.
            val bitmap = customAreaScreenshotHandler.takeScreenshot(rootContainer, area)
            onScreenshot(bitmap)
        }
    }

    private fun takeViewScreenshot(uiView: UIView, onScreenshot: (Bitmap?) -> Unit) {
        if (canUsePixelcopy()) {
            // This uses the same pairing as the area capture: increment now, decrement inside the
            // callback once the result has been handed over.
            DynatraceTestIdlingResource.increment("ScreenshotHandler: takeViewScreenshot")
            val combinedLambda: (Bitmap?) -> Unit = {
                onScreenshot(it)
                DynatraceTestIdlingResource.decrement("ScreenshotHandler: takeViewScreenshot lambda")
            }
            pixelCopyNativeScreenshotHandler.takeScreenshot(uiView, combinedLambda)
        } else {
            val bitmap = nativeScreenshotHandler.takeScreenshot(uiView)
            onScreenshot(bitmap)
        }
    }

    private fun takeComposeScreenshot(uiComposeView: UIComposeView, onScreenshot: (Bitmap?) -> Unit) {
        if (canUsePixelcopy()) {
            // The counter pairing here keeps Compose captures visible to tests as pending until
            // their callback finishes.
            DynatraceTestIdlingResource.increment("ScreenshotHandler: takeComposeScreenshot")
            val combinedLambda: (Bitmap?) -> Unit = {
                onScreenshot(it)
                DynatraceTestIdlingResource.decrement("ScreenshotHandler: takeComposeScreenshot lambda")
            }
            pixelCopyComposeScreenshotHandler.takeScreenshot(uiComposeView, combinedLambda)
        } else {
            val bitmap = composeScreenshotHandler.takeScreenshot(uiComposeView)
            onScreenshot(bitmap)
        }
    }

    /**
     * Capturing a Window with PixelCopy needs API 26 (O), so the configuration flag alone is not
     * enough; both conditions must hold.
     */
    private fun canUsePixelcopy(): Boolean =
        configHolder.isPixelCopyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    // Rebuilds the container with the currently known Compose masked areas
    private inline fun <reified T> addMasking(uiContainer: UIContainer): T =
        when (uiContainer) {
            is UIComposeView ->
                UIComposeView(
                    uiContainer.metadata,
                    uiContainer.view,
                    uiContainer.window,
                    configHolder.composeMaskingAreasProvider.getMaskedAreas()
                )
            else ->
                UIView(
                    uiContainer.containerView,
                    uiContainer.containerWindow,
                    configHolder.composeMaskingAreasProvider.getMaskedAreas()
                )
        } as T
}
