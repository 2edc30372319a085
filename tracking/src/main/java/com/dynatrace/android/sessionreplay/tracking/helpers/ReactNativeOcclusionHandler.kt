/*
 * Computes frames for React Native views. Each query starts from the view's global visible rect
 * and empties it when the view is hidden or falls outside an enclosing ScrollView or
 * HorizontalScrollView. Otherwise the rect is clipped to those ancestors and passed to a wrapped
 * HitTestOcclusionHandler. Update and refresh calls go straight to that delegate, whose default
 * uses the companion's pass-through and opacity checks.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewParent
import android.widget.HorizontalScrollView
import android.widget.ScrollView

internal class ReactNativeOcclusionHandler(
    private val delegate: HitTestOcclusionHandler = HitTestOcclusionHandler(
        hitTester = ViewHitTester(::isPassThrough),
        ::isFullyOpaque,
    )
) : OcclusionHandler {

    override fun getVisibleFrames(view: View, rootView: View?): DividedRectangles {
        val viewRect = Rect()
        // The flag is kept so that a view not on screen reaches the delegate with an empty rect.
        val globallyVisible = view.getGlobalVisibleRect(viewRect)
        resolveVisibleRect(view, viewRect, globallyVisible)
        return delegate.visibleFramesFromRect(view, viewRect, rootView)
    }

    override fun getViewFrames(
        view: View,
        rootView: View?,
    ): Pair<DividedRectangles, Rect> {
        val viewRect = Rect()
        val globallyVisible = view.getGlobalVisibleRect(viewRect)
        resolveVisibleRect(view, viewRect, globallyVisible)
        // Uses the same clipping as getVisibleFrames, so both queries hand the delegate the same
        // rect for a view.
        return delegate.viewFramesFromRect(view, viewRect, rootView)
    }

    override fun updateViews(view: View) {
        delegate.updateViews(view)
    }

    override fun refreshViews(rootView: View) {
        delegate.refreshViews(rootView)
    }

    // Clips the globally visible rect to every enclosing ScrollView or HorizontalScrollView;
    // an empty rect means the view is not visible.
    private fun resolveVisibleRect(view: View, viewRect: Rect, globallyVisible: Boolean) {
        if (!globallyVisible) {
            viewRect.setEmpty()
            return
        }
        clipToScrollingAncestors(view, viewRect)
    }

    private fun clipToScrollingAncestors(view: View, viewRect: Rect) {
        // Starts at the parent, so a scroll view never clips itself; the loop ends when the parent
        // chain returns null.
        var current: ViewParent? = view.parent
        while (current != null) {
            if (current is ScrollView || current is HorizontalScrollView) {
                val ancestorRect = Rect()
                // intersect shrinks viewRect in place, so each nested scroll ancestor narrows it
                // further; e.g. (0,0,100,300) inside a ScrollView showing (0,0,100,200) becomes
                // (0,0,100,200).
                if (!(current as View).getGlobalVisibleRect(ancestorRect) || !viewRect.intersect(ancestorRect)) {
                    viewRect.setEmpty()
                    return
                }
            }
            current = current.parent
        }
    }

    companion object {
        private const val PROBE_SIZE = 5

        /**
         * Before API 23 View has no foreground, so only the background is checked there.
         */
        internal fun isPassThrough(view: View): Boolean =
            view.background == null &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || view.foreground == null)

        internal fun isFullyOpaque(drawable: Drawable): Boolean =
            HitTestOcclusionHandler.isNativelyFullyOpaque(drawable) || probeDrawableOpacity(drawable)

        // Draws the drawable scaled into a small bitmap and checks the corners and center for full alpha.
        private fun probeDrawableOpacity(drawable: Drawable): Boolean {
            val bounds = drawable.bounds
            // Empty bounds would make the scale factors infinite, and drawable alpha below 255
            // rules out full opacity.
            if (bounds.isEmpty || drawable.alpha < HitTestOcclusionHandler.FULLY_OPAQUE_ALPHA) return false
            return try {
                val probe = Bitmap.createBitmap(PROBE_SIZE, PROBE_SIZE, Bitmap.Config.ARGB_8888)
                try {
                    val canvas = Canvas(probe)
                    // Maps the bounds onto the 5x5 bitmap: for bounds (10,20,110,220) the scale is
                    // 0.05 by 0.025, and the translate moves (10,20) to pixel 0,0 and (110,220) to
                    // 5,5.
                    canvas.scale(PROBE_SIZE.toFloat() / bounds.width(), PROBE_SIZE.toFloat() / bounds.height())
                    canvas.translate(-bounds.left.toFloat(), -bounds.top.toFloat())
                    drawable.draw(canvas)
                    val last = PROBE_SIZE - 1
                    val center = PROBE_SIZE / 2
                    // Samples only (0,0), (4,0), (0,4), (4,4) and (2,2); transparency elsewhere
                    // goes unseen.
                    val samplePixels = listOf(
                        0 to 0,
                        last to 0,
                        0 to last,
                        last to last,
                        center to center,
                    )
                    samplePixels.all { (x, y) -> Color.alpha(probe.getPixel(x, y)) == HitTestOcclusionHandler.FULLY_OPAQUE_ALPHA }
                } finally {
                    probe.recycle()
                }
            } catch (e: Exception) {
                // Any failure to allocate or draw counts as not opaque.
                false
            }
        }
    }
}
