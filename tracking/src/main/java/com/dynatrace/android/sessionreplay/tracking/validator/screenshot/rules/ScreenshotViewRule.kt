/*
 * Decides whether one View may be captured in a screenshot: it must count as visible and must not
 * be masked. Visibility joins four checks (VISIBLE state, alpha above zero, overlap with the root
 * view's bounds, and at least one unoccluded frame from OcclusionHandler), and each check logs why
 * it rejects the view. Because the checks are joined with &&, a failed check stops the later ones
 * from running.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.screenshot.rules

import android.view.View
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.extensions.location
import com.dynatrace.android.sessionreplay.tracking.helpers.OcclusionHandler
import com.dynatrace.android.sessionreplay.tracking.validator.Validation
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

open class ScreenshotViewRule(
    private val maskingValidator: MaskingValidator,
    private val occlusionHandler: OcclusionHandler
) : Validation<View> {

    override fun validate(subject: View): Boolean {
        return shouldTakeScreenshot(subject)
    }

    protected fun shouldTakeScreenshot(view: View): Boolean {
        val isVisible = view.isVisible()
        // Both values are computed before the result, so the masking check always runs, even for
        // an invisible view.
        val isMasked = view.isMasked()
        return isVisible && !isMasked
    }

    private fun View.isVisible() = hasVisibleVisibility() && !isTransparent() && isOnScreen() && !isOccluded()

    private fun View.hasVisibleVisibility() = (visibility == View.VISIBLE).also { isVisible ->
        if (!isVisible) DTLogger.tracking("Record validation: invisible for $this")
    }

    private fun View.isOccluded() = occlusionHandler.getVisibleFrames(this).isEmpty().also { isOccluded ->
        if (isOccluded) DTLogger.tracking("Record validation: occlusion for $this")
    }

    private fun View.isTransparent() = (alpha <= 0f).also { isTransparent ->
        if (isTransparent) DTLogger.tracking("Record validation: transparent for $this")
    }

    private fun View.isOnScreen() = rootView.run {
        val (x, y) = this@isOnScreen.location
        // The view's extent is compared with the root's size; for example, with a root width of
        // 1080, x = -200 and width 150 give -50, so the view is off screen.
        val isOnScreen = x < width && y < height && x + this@isOnScreen.width > 0 && y + this@isOnScreen.height > 0
        if (!isOnScreen) DTLogger.tracking("Record validation: out of screen for ${this@isOnScreen}")
        isOnScreen
    }

    private fun View.isMasked() = maskingValidator.validate(this)
}
