/*
 * Routes a screenshot request to a capture strategy by container type and delivers the bitmap
 * through a callback. UIView and UIComposeView each have two handlers: a PixelCopy handler that
 * answers asynchronously and a UI handler that answers synchronously. canUsePixelcopy chooses
 * between them. takeScreenshotDelayed defers the same routing through the view's message queue.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import android.view.View

import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.UIContainer
import com.dynatrace.android.sessionreplay.tracking.model.UIView

public class ScreenshotHandler : Any {
    private final val pixelCopyScreenshotHandler: PixelCopyScreenshotHandler
    private final val pixelCopyComposeScreenshotHandler: PixelCopyComposeScreenshotHandler
    private final val uiScreenshotHandler: UIScreenshotHandler
    private final val uiComposeScreenshotHandler: UIComposeScreenshotHandler

    internal constructor(pixelCopyScreenshotHandler: PixelCopyScreenshotHandler, pixelCopyComposeScreenshotHandler: PixelCopyComposeScreenshotHandler, uiScreenshotHandler: UIScreenshotHandler, uiComposeScreenshotHandler: UIComposeScreenshotHandler) {
        this.pixelCopyScreenshotHandler = pixelCopyScreenshotHandler
        this.pixelCopyComposeScreenshotHandler = pixelCopyComposeScreenshotHandler
        this.uiScreenshotHandler = uiScreenshotHandler
        this.uiComposeScreenshotHandler = uiComposeScreenshotHandler
    }

    public fun takeScreenshot(uiContainer: UIContainer, onScreenshot: Function1<Bitmap?, Unit>) {
        // Containers of any other type are ignored, and the callback is not called.
        if (uiContainer is UIView) {
            takeViewScreenshot(uiContainer as UIView, onScreenshot)
        }
        else if (uiContainer is UIComposeView) {
            takeComposeScreenshot(uiContainer as UIComposeView, onScreenshot)
        }
    }

    public fun takeScreenshotDelayed(uiContainer: UIContainer, delay: Long, onScreenshot: Function1<Bitmap?, Unit>) {
        val view: View? = uiContainer.view
        // Without a view there is nothing to post to, so the callback gets null at once instead of
        // after the delay.
        if (view != null) {
            view.postDelayed({
                takeScreenshot(uiContainer, onScreenshot)
            }, delay)
        }
        else {
            onScreenshot.invoke(null as Bitmap?)
        }
    }

    private final fun takeViewScreenshot(uiView: UIView, onScreenshot: Function1<Bitmap?, Unit>) {
        // Because canUsePixelcopy returns false, this always takes the synchronous branch, calling
        // back before this method returns.
        if (canUsePixelcopy()) {
            pixelCopyScreenshotHandler.takeScreenshot(uiView, onScreenshot)
        }
        else {
            onScreenshot.invoke(uiScreenshotHandler.takeScreenshot(uiView))
        }
    }

    private final fun takeComposeScreenshot(uiComposeView: UIComposeView, onScreenshot: Function1<Bitmap?, Unit>) {
        // The same choice applies to Compose containers, each with its own pair of handlers.
        if (canUsePixelcopy()) {
            pixelCopyComposeScreenshotHandler.takeScreenshot(uiComposeView, onScreenshot)
        }
        else {
            onScreenshot.invoke(uiComposeScreenshotHandler.takeScreenshot(uiComposeView))
        }
    }

    // PixelCopy capture is switched off
    private final fun canUsePixelcopy(): Boolean {
        return false
    }
}
