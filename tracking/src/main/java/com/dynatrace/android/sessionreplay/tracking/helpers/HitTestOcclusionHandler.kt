/*
 * Computes which parts of a view's on-screen rectangle are not covered by other views, so a
 * screenshot can tell visible areas from covered ones. getVisibleFrames and getViewFrames take the
 * view's global visible rect and pass it through visibleFramesFromRect or viewFramesFromRect to
 * getVisibleRegion. That method hit-tests five sample points, walks each hit view up to the
 * nearest ancestor that draws opaque pixels, and removes those ancestors' rects from the view
 * rect. Nothing is kept between calls, so updateViews and refreshViews do nothing and callers need
 * no particular call order.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.utils.isComposeView

/**
 * Stateless [OcclusionHandler] that uses [ViewHitTester] per screenshot to determine
 * which regions of a view are actually visible (not occluded by other content).
 */
class HitTestOcclusionHandler(
    private val hitTester: ViewHitTester = ViewHitTester(),
    private val isDrawableFullyOpaque: (Drawable) -> Boolean = ::isNativelyFullyOpaque,
) : OcclusionHandler {

    /**
     * No caching: hit-test data is computed fresh for every screenshot.
     */
    override fun updateViews(view: View) {}
    override fun refreshViews(rootView: View) {}

    override fun getVisibleFrames(
        view: View,
        rootView: View?,
    ): DividedRectangles {
        val viewRect = Rect()
        // getGlobalVisibleRect fills viewRect in window coordinates; when it returns false, that
        // rect is returned as the single frame and no hit test is done.
        val isGloballyVisible = view.getGlobalVisibleRect(viewRect)

        // Compose views skip hit testing and always get their whole global rect back as one frame.
        if (!isGloballyVisible || view.isComposeView()) {
            if (view.isComposeView()) {
                DTLogger.db("OcclusionHandler.getVisibleFrames: ComposeView detected area $viewRect")
            }
            return DividedRectangles(mutableSetOf(viewRect))
        }

        return visibleFramesFromRect(view, viewRect, rootView)
    }

    override fun getViewFrames(
        view: View,
        rootView: View?,
    ): Pair<DividedRectangles, Rect> {
        val viewRect = Rect()
        val isGloballyVisible = view.getGlobalVisibleRect(viewRect)
        // Compose views are not special-cased here, so they go through hit testing like any other
        // view.
        if (!isGloballyVisible) {
            return Pair(DividedRectangles(mutableSetOf(viewRect)), viewRect)
        }
        return viewFramesFromRect(view, viewRect, rootView)
    }

    /**
     * Both helpers take a global rect that was already computed; an empty rect is returned as its
     * own single frame, and a null rootView falls back to the view's own hierarchy root.
     */
    internal fun visibleFramesFromRect(
        view: View,
        viewRect: Rect,
        rootView: View?,
    ): DividedRectangles {
        if (viewRect.isEmpty) {
            return DividedRectangles(mutableSetOf(viewRect))
        }

        val effectiveRoot = rootView ?: view.rootView
        return getVisibleRegion(effectiveRoot, view, viewRect)
    }

    internal fun viewFramesFromRect(
        view: View,
        viewRect: Rect,
        rootView: View?,
    ): Pair<DividedRectangles, Rect> {
        if (viewRect.isEmpty) {
            return Pair(DividedRectangles(mutableSetOf(viewRect)), viewRect)
        }

        val effectiveRoot = rootView ?: view.rootView
        val visibleFrames = getVisibleRegion(effectiveRoot, view, viewRect)
        // The second element is the unchanged global rect, so callers can compare the visible
        // pieces with the whole view.
        return Pair(visibleFrames, viewRect)
    }

    /**
     * Performs geometric occlusion calculation using hit-test sampling.
     *
     * Samples 5 points (4 corners + center) and finds external occluders.
     * A missed occluder only means that more content is shown.
     */
    private fun getVisibleRegion(
        rootView: View,
        targetView: View,
        viewRect: Rect,
    ): DividedRectangles {
        if (viewRect.isEmpty) return DividedRectangles()

        // One hit is requested per sample point; an entry may be null where nothing was hit.
        val hitViews =
            hitTester
                .hitTestMultiple(rootView, getSamplePointsArray(viewRect), targetView)

        val occludingRects = collectOccludingRects(hitViews, targetView)
        return applyOcclusion(viewRect, occludingRects)
    }

    /**
     * Null hits, the target itself and views in its own branch are dropped. Each remaining hit is
     * replaced by its nearest ancestor that draws opaque pixels, and that ancestor's non-empty
     * global visible rect is kept. The set merges equal rects, for example when two corners hit
     * the same full-window view.
     */
    private fun collectOccludingRects(
        hitViews: Array<View?>,
        targetView: View,
    ): Set<Rect> =
        hitViews
            .filterNotNull()
            .filter { isExternalView(it, targetView) }
            .mapNotNull { findOccluderWithVisualContent(it, targetView) }
            .mapNotNull { occluder ->
                Rect().takeIf { occluder.getGlobalVisibleRect(it) && !it.isEmpty }
            }.toSet()

    /**
     * A view counts as external only if it is not the target, not inside it and not one of its
     * ancestors; the ancestor check keeps the target's own containers from counting as occluders.
     */
    private fun isExternalView(
        view: View,
        targetView: View,
    ): Boolean =
        view !== targetView &&
            !isDescendantOf(view, targetView) &&
            !isDescendantOf(targetView, view)

    private fun applyOcclusion(
        viewRect: Rect,
        occludingRects: Set<Rect>,
    ): DividedRectangles {
        // With no occluders, the whole rect is returned without any difference calls.
        if (occludingRects.isEmpty()) {
            return DividedRectangles(mutableSetOf(viewRect))
        }

        var visibleRegion = DividedRectangles(mutableSetOf(viewRect))
        // Each occluder rect is taken away in turn from whatever region is left after the earlier
        // ones.
        for (occluderRect in occludingRects) {
            visibleRegion = visibleRegion.difference(DividedRectangles(mutableSetOf(occluderRect)))
        }

        return visibleRegion
    }

    /**
     * Example: for a rect (0, 0, 100, 50) the points are (1,1), (99,1), (1,49), (99,49) and the
     * centre (50, 25), flattened as x, y pairs into 10 floats. The centre is the exact rect
     * centre, with no inset.
     */
    private fun getSamplePointsArray(rect: Rect): FloatArray {
        val left = rect.left.toFloat() + EDGE_INSET
        val top = rect.top.toFloat() + EDGE_INSET
        val right = rect.right.toFloat() - EDGE_INSET
        val bottom = rect.bottom.toFloat() - EDGE_INSET

        // 4 corners
        val tl = left to top
        val tr = right to top
        val bl = left to bottom
        val br = right to bottom
        // 1 center
        val c = rect.exactCenterX() to rect.exactCenterY()

        return floatArrayOf(
            tl.first, tl.second,
            tr.first, tr.second,
            bl.first, bl.second,
            br.first, br.second,
            c.first, c.second,
        )
    }

    /**
     * Walks the parent chain, which may include non-View parents, and compares by identity; a view
     * is never its own descendant.
     */
    private fun isDescendantOf(
        view: View,
        ancestor: View,
    ): Boolean {
        var parent = view.parent
        while (parent != null) {
            if (parent === ancestor) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * Walks UP the view hierarchy from the hit view and returns the nearest ancestor
     * (or the hit view itself) that has visual content covering the target.
     *
     * The hit-test returns the deepest leaf view at a sample point, but the visual
     * content that creates the occlusion may be on an ancestor. This method finds
     * the visual content source.
     *
     * Returns null once the walk reaches the target, one of its descendants or one of
     * its ancestors, or if no visual content exists in the path.
     */
    private fun findOccluderWithVisualContent(
        hitView: View,
        targetView: View,
    ): View? {
        // Each level is checked against the target's branch before its content is checked, so an
        // opaque container that also holds the target is never taken as an occluder.
        var current: View? = hitView
        while (current != null) {
            if (current === targetView || isDescendantOf(current, targetView) || isDescendantOf(targetView, current)) {
                return null
            }
            if (hasVisualContent(current)) return current
            current = current.parent as? View
        }
        return null
    }

    /**
     * Returns true if the view will produce non-transparent pixels in a screenshot.
     *
     * - alpha < 1.0f → false
     * - isOpaque → true
     * - otherwise the background (or, if there is none, the foreground) decides via [isDrawableFullyOpaque]
     * - no background or foreground and not opaque → false
     */
    private fun hasVisualContent(view: View): Boolean {
        // Any translucency rules a view out, even one with a solid background; for example, alpha
        // 0.99 with a solid white fill returns false. The foreground is looked at only when there
        // is no background.
        if (view.alpha < 1f) return false
        if (view.isOpaque) return true

        val drawable = view.background ?: view.foregroundIfAvailable()
        if (drawable != null) {
            return isDrawableFullyOpaque(drawable)
        }
        return false
    }

    /**
     * Returns the foreground [Drawable] of the view.
     */
    private fun View.foregroundIfAvailable(): Drawable? = this.foreground

    companion object {
        /** Alpha value of a fully opaque color. */
        const val FULLY_OPAQUE_ALPHA = 255

        // One pixel inset of the view rect to avoid hitting the view's edges,
        // which can lead to hitting the parent view instead of the one we are looking for.
        private const val EDGE_INSET = 1

        /**
         * Checks whether a [Drawable] is fully opaque using only native Android APIs.
         *
         * 1. [Drawable.getOpacity] == [PixelFormat.OPAQUE] → true.
         *
         * 2. Otherwise the stored color alpha of a [ColorDrawable] or, on API 24+,
         *    the default color alpha of a [GradientDrawable] must be fully opaque.
         */
        @Suppress("DEPRECATION")
        internal fun isNativelyFullyOpaque(drawable: Drawable): Boolean {
            // Example: a ColorDrawable whose colour has alpha 255 counts as opaque, but alpha 254
            // does not; any other drawable type counts only if getOpacity reports OPAQUE.
            if (drawable.opacity == PixelFormat.OPAQUE) return true

            return when (drawable) {
                is ColorDrawable -> Color.alpha(drawable.color) == FULLY_OPAQUE_ALPHA
                is GradientDrawable ->
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        drawable.color?.let { Color.alpha(it.defaultColor) == FULLY_OPAQUE_ALPHA } ?: false
                else -> false
            }
        }
    }
}
