/*
 * Reports a web view load to the tracking observer, together with the view's metadata, its masking
 * result, the loaded URL and a screenshot taken through the screenshot handler.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.model.WebViewMetadata
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

import java.util.Date

internal class WebviewTracker(
    private val webviewObserver: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
) {

  /**
   * Nothing is returned. The report reaches the observer only from inside the screenshot callback.
   */
  fun trackWebviewLoad(url: String, viewHolder: UIView) {
    // If the holder has no view, it returns early, so no screenshot is requested and the observer
    // gets nothing.
    val view = viewHolder.view ?: return
    // The metadata is read now, but the masking result and timestamp are computed later, when the
    // callback runs.
    val viewMetadata = view.getMetadata()
    screenshotHandler.takeScreenshot(viewHolder) { screenshot ->
      webviewObserver.onWebViewLoad(
          Date(),
          viewMetadata,
          maskingValidator.validate(view),
          WebViewMetadata(url),
          screenshot,
      )
    }
  }
}
