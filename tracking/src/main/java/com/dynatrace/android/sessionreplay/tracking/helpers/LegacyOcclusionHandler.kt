/*
 * Precomputes, once per layout, which parts of each child of the content's top view stay uncovered
 * by the children drawn above it, and answers occlusion queries from that cache. updateViews fills
 * rectMaps, keyed by identity hash, and registers a global layout listener on the root. Any later
 * layout marks the cache dirty, so refreshViews rebuilds it. Queries look up the view or its
 * nearest cached ancestor, falling back to the view's whole rect when nothing is cached.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.extensions.clear
import com.dynatrace.android.sessionreplay.tracking.utils.getIdentityHashCode
import com.dynatrace.android.sessionreplay.tracking.utils.isComposeView
import com.dynatrace.android.sessionreplay.tracking.utils.isVisible

/**
 * Occlusion handler that precomputes the visible rectangles of the top content's children
 * to reduce re-calculation when capturing multiple views in a single screenshot.
 *
 * dirty flag — set by [layoutListener] on any layout pass; cleared after each [updateViews].
 * While false, [refreshViews] is a no-op.
 */
internal class LegacyOcclusionHandler : OcclusionHandler {

    /**
     * Insertion order follows the top-most-first walk in updateViews, so each stored region
     * already excludes the regions of views drawn above it.
     */
    private var rectMaps: LinkedHashMap<Int, DividedRectangles> = linkedMapOf()

    /**
     * Volatile, so a write made by the layout listener is seen by any thread that reads the flag
     * in refreshViews.
     */
    @Volatile
    private var dirty = false

    private var observedRootView: View? = null

    private val layoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            dirty = true
        }

    override fun updateViews(view: View) {
        // The cache is emptied even when no usable content root is found. In that case queries
        // fall back to whole view rects, dirty is not reset and no listener is attached.
        rectMaps.clear()

        val contentRoot = view.findViewById<View>(android.R.id.content)
        if (contentRoot != null &&
            contentRoot is ViewGroup &&
            contentRoot.childCount != 0
        ) {
            val topContent = contentRoot.getChildAt(0)
            if (topContent is ViewGroup) {
                // Children are visited from last to first because later children draw on top. For
                // example, with children A and B, B's region is stored first and A's stored region
                // excludes it.
                for (i in (topContent.childCount - 1) downTo 0) {
                    val v = topContent.getChildAt(i)
                    if (!v.hasVisualContent()) continue
                    val croppedRect = v.getCroppedVisibleRect()
                    rectMaps[v.getIdentityHashCode()] = croppedRect
                }
            }
            dirty = false
            attachLayoutListener(view)
        }
    }

    override fun refreshViews(rootView: View) {
        if (dirty) updateViews(rootView)
    }

    private fun attachLayoutListener(rootView: View) {
        // Skipping a root that is already observed avoids adding the same listener twice;
        // switching roots first unregisters from the old root.
        if (observedRootView === rootView) return
        detachLayoutListener()
        observedRootView = rootView
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private fun detachLayoutListener() {
        observedRootView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        observedRootView = null
    }

    override fun getVisibleFrames(
        view: View,
        rootView: View?,
    ): DividedRectangles {
        val viewRect = Rect()
        val isGloballyVisible = view.getGlobalVisibleRect(viewRect)

        if (!isGloballyVisible || view.isComposeView()) {
            if (view.isComposeView()) {
                DTLogger.db("OcclusionHandler.getVisibleFrames: ComposeView detected area $viewRect")
            }
            return DividedRectangles(mutableSetOf(viewRect))
        }

        // The view's global rect is intersected with the regions stored for the view or its
        // nearest cached ancestor.
        return view.getMappedParent()?.let {
            cropRects(it, viewRect)
        } ?: DividedRectangles(viewRect)
    }

    override fun getViewFrames(
        view: View,
        rootView: View?,
    ): Pair<DividedRectangles, Rect> {
        val viewRect = Rect()
        val rectVisible = view.getGlobalVisibleRect(viewRect)
        if (!rectVisible) {
            return Pair(DividedRectangles(mutableSetOf(viewRect)), viewRect)
        }
        val parent = view.getMappedParent()
        return if (parent != null) {
            // Unlike getVisibleFrames, the stored regions are returned without being intersected
            // with viewRect.
            Pair(rectMaps[parent.getIdentityHashCode()] ?: DividedRectangles(viewRect), viewRect)
        } else {
            Pair(DividedRectangles((viewRect)), viewRect)
        }
    }

    /**
     * Intersects the stored rectangles of [viewOrParent] with [viewRect], or returns
     * [viewRect] alone when nothing is stored for [viewOrParent].
     */
    private fun cropRects(
        viewOrParent: View?,
        viewRect: Rect,
    ) = rectMaps[viewOrParent?.getIdentityHashCode()]?.intersection(viewRect)
        ?: DividedRectangles(mutableSetOf(viewRect))

    /**
     * Starts from the view's drawable rect and takes away every region already stored; at this
     * point those regions belong only to siblings drawn above it.
     */
    private fun View.getCroppedVisibleRect(): DividedRectangles {
        val defaultRet = DividedRectangles(mutableSetOf(this.getDrawableRect()))
        if (rectMaps.values.isEmpty()) return defaultRet

        return rectMaps.values.fold(defaultRet) { acc, it -> acc.difference(it) }
    }

    private fun View.getDrawableRect(): Rect {
        if (!isVisible()) return Rect()

        val visibleRect = Rect()
        // Opaque views and leaves use their own global visible rect, or an empty rect when they
        // are off screen; a non-opaque group uses the union of its children's drawable rects,
        // found recursively.
        if (isOpaque || this !is ViewGroup) {
            if (!this.getGlobalVisibleRect(visibleRect)) {
                visibleRect.clear()
            }
        } else {
            for (i in (this.childCount - 1) downTo 0) {
                visibleRect.union(getChildAt(i).getDrawableRect())
            }
        }
        return visibleRect
    }

    /**
     * A view counts when it is visible and either opaque itself or has a visible opaque
     * descendant; a non-opaque leaf never counts.
     */
    private fun View.hasVisualContent(): Boolean {
        if (!isVisible()) return false
        if (isOpaque) return true
        if (this !is ViewGroup) return false

        for (i in 0 until childCount) {
            if (getChildAt(i).hasVisualContent()) return true
        }
        return false
    }

    /**
     * Returns this view if rectangles are stored for it, otherwise the nearest
     * ancestor with stored rectangles, or null if there is none.
     */
    private fun View.getMappedParent(): View? =
        if (rectMaps.contains(this.getIdentityHashCode())) {
            this
        } else {
            (parent as? View)?.getMappedParent()
        }
}
