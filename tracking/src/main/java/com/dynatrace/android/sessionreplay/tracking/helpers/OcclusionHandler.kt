/*
 * Declares how a view's visible and full frames are obtained, and picks the implementation from a
 * compile-time flag.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Rect
import android.view.View

interface OcclusionHandler {

    fun getViewFrames(view: View, rootView: View? = null): Pair<DividedRectangles, Rect>

    fun getVisibleFrames(view: View, rootView: View? = null): DividedRectangles

    fun updateViews(view: View)

    fun refreshViews(rootView: View)

    companion object {
        // With HIT_TEST_OCCLUSION_ENABLED false, this always returns LegacyOcclusionHandler.
        fun create(): OcclusionHandler =
            if (TestingConfig.HIT_TEST_OCCLUSION_ENABLED)
                HitTestOcclusionHandler()
            else
                LegacyOcclusionHandler()
    }
}
