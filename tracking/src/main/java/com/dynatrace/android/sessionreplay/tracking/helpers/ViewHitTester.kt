/*
 * Finds, for each of several screen points, the view in a hierarchy that would take a touch there,
 * without dispatching any events. hitTestMultiple shifts the points into root-local coordinates
 * and starts a depth-first recursion. Each level keeps only the points inside its bounds and
 * visits its children from the topmost down. Before each child is visited, the points are moved
 * through clipping, scroll, the child's position and the inverse of the child's matrix. All levels
 * write into one results array, and a point stops being tested once some view claims it.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup

/**
 * Tests multiple points against a view hierarchy in a single recursive DFS pass,
 * mirroring how a [ViewGroup] delivers touches to its children without calling
 * any touch dispatch API.
 */
class ViewHitTester(private val isPassThrough: (View) -> Boolean = { false }) {

    // Scratch matrix that transformToChildCoords refills with each child's inverse, so no matrix
    // is allocated per point. It is shared by every call on this instance.
    private val inverseMatrix = Matrix()

    // ── Public API ──────────────────────────────────────────────────────

    /**
     * @param root                    The root of the view hierarchy to test against.
     * @param points                  Interleaved [x0, y0, x1, y1, …] in screen coordinates.
     * @param excludeFromPassThrough  If non-null, this view is never treated as a pass-through,
     *                                regardless of [isPassThrough].
     * @return Array with one entry per point; each entry contains the view that
     *         should receive the touch at that point, or null if nothing is hit.
     */
    fun hitTestMultiple(root: View, points: FloatArray, excludeFromPassThrough: View? = null): Array<View?> {
        // A trailing unpaired value is ignored: an array of 5 floats gives 2 points.
        val numPoints = points.size / 2
        val results = arrayOfNulls<View>(numPoints)

        // Convert screen coordinates to root-local coordinates.
        val loc = IntArray(2)
        // With the root at (100, 200) on screen, the point (150, 260) becomes (50, 60) in
        // root-local coordinates.
        root.getLocationOnScreen(loc)
        val localPoints = FloatArray(points.size)
        for (i in 0 until numPoints) {
            localPoints[i * 2] = points[i * 2] - loc[0]
            localPoints[i * 2 + 1] = points[i * 2 + 1] - loc[1]
        }

        // Every point starts active, and flags are cleared as views claim points. Results stay
        // null for points that nothing claims.
        val activeIndices = BooleanArray(numPoints) { true }
        hitTestLocalMultiple(root, localPoints, activeIndices, results, excludeFromPassThrough)
        return results
    }

    // ── Internal types ──────────────────────────────────────────────────

    /**
     * Bundles the parallel arrays that travel together through the hit-test
     * recursion. [localPoints] uses interleaved [x,y] layout.
     */
    private class HitTestContext(
        val localPoints: FloatArray,
        val activeIndices: BooleanArray,
        val results: Array<View?>,
        val numPoints: Int
    )

    /** Pre-computed clipping bounds for a [ViewGroup], for fast in-bounds checks. */
    private data class ClipBounds(
        val enabled: Boolean,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    )

    // ── Core recursive hit test ─────────────────────────────────────────

    private fun hitTestLocalMultiple(
        view: View,
        localPoints: FloatArray,
        activeIndices: BooleanArray,
        results: Array<View?>,
        excludeFromPassThrough: View?
    ) {
        /**
         * A view that is not visible and has no animation is skipped along with its whole subtree,
         * so its points stay free for siblings and ancestors.
         */
        if (!canReceivePointerEvents(view)) return

        /**
         * numPoints comes from the flag array, which always has the same length as results.
         */
        val ctx = HitTestContext(localPoints, activeIndices, results, activeIndices.size)
        val insideThisView = computeInsideThisView(view, ctx)
        /**
         * If no active point lies in this view, neither the view nor its children can claim
         * anything.
         */
        if (insideThisView.none { it }) return

        when {
            view is ViewGroup && view.childCount > 0 -> {
                processChildren(view, ctx, insideThisView, excludeFromPassThrough)
            }
        }

        // Claim any active points still inside this view as the target.
        // For ViewGroups, only happens when no child claimed them (points
        // claimed by a child are marked inactive in processChildren).
        // Pass-through views are excluded so they don't steal hits from
        // real content.
        val isPassThroughView = view != excludeFromPassThrough && isPassThrough(view)
        /**
         * Points that children claimed are already inactive here. An ancestor can later claim
         * points that a pass-through view leaves active.
         */
        for (i in 0 until ctx.numPoints) {
            if (insideThisView[i] && ctx.activeIndices[i] && !isPassThroughView) {
                ctx.results[i] = view
                ctx.activeIndices[i] = false
            }
        }
    }

    /** For each point, determines whether it falls inside this view's bounds. */
    private fun computeInsideThisView(
        view: View,
        ctx: HitTestContext
    ): BooleanArray {
        // Inactive points stay false here, so claimed points are never retested against this view
        // or its children.
        val insideThisView = BooleanArray(ctx.numPoints)
        for (i in 0 until ctx.numPoints) {
            if (!ctx.activeIndices[i]) continue
            val px = ctx.localPoints[i * 2]
            val py = ctx.localPoints[i * 2 + 1]
            if (pointInView(view, px, py)) {
                insideThisView[i] = true
            }
        }
        return insideThisView
    }

    /** Iterates top-first children and recursively hit-tests each one. */
    private fun processChildren(
        view: ViewGroup,
        ctx: HitTestContext,
        insideThisView: BooleanArray,
        excludeFromPassThrough: View?
    ) {
        // Clip bounds depend only on this group, so they are built once and reused for every
        // child.
        val clipBounds = buildClipBounds(view)
        val children = getChildrenTopFirst(view, view.childCount)
        for (child in children) {
            val childCtx = computeChildLocalPoints(
                view, child, ctx, insideThisView, clipBounds
            ) ?: continue

            // Recurse into child with transformed points.
            hitTestLocalMultiple(
                child, childCtx.localPoints, childCtx.activeIndices,
                childCtx.results, excludeFromPassThrough
            )

            // Incorporate child results.
            // Any point a child claimed is finalized — mark it inactive so
            // later (lower-z) siblings cannot overwrite it.
            for (i in 0 until ctx.numPoints) {
                // The child recursion clears flags in its own array, so its claims show here only
                // as non-null results. Copying them into this level's flags stops lower siblings
                // and this view from overwriting them.
                if (!insideThisView[i] || !ctx.activeIndices[i]) continue
                if (ctx.results[i] != null) {
                    ctx.activeIndices[i] = false
                }
            }

            // Early termination: all points claimed.
            if (ctx.activeIndices.none { it }) return
        }
    }

    /** Builds child-local point arrays for a single child, returning null if no point is in bounds. */
    private fun computeChildLocalPoints(
        view: ViewGroup,
        child: View,
        ctx: HitTestContext,
        insideThisView: BooleanArray,
        clipBounds: ClipBounds
    ): HitTestContext? {
        // Build child-local point array.
        val childLocalPoints = FloatArray(ctx.numPoints * 2)
        // A fresh flag array per child means a child's claims only reach this level through the
        // shared results array.
        val activeForChild = BooleanArray(ctx.numPoints)
        var anyActive = false
        for (i in 0 until ctx.numPoints) {
            if (!insideThisView[i] || !ctx.activeIndices[i]) continue
            // The clip is tested in this group's coordinates, before the point is moved into the
            // child's space.
            if (!isPointInsideClip(ctx.localPoints, i, clipBounds)) continue
            // Null means the child's matrix cannot be inverted. The point is then skipped for this
            // child only and can still reach other children.
            val point = transformToChildCoords(view, child, ctx.localPoints, i) ?: continue
            childLocalPoints[i * 2] = point.first
            childLocalPoints[i * 2 + 1] = point.second
            activeForChild[i] = true
            anyActive = true
        }

        // The child gets new points and flags but the same results array, so whatever it claims
        // lands in the caller's array. Null lets processChildren skip the child without recursing.
        return if (anyActive) HitTestContext(childLocalPoints, activeForChild, ctx.results, ctx.numPoints) else null
    }

    /**
     * Returns pre-computed clip bounds for the given [ViewGroup], disabled if it clips neither
     * children nor to padding. Clip bounds are static between child iterations so they should
     * be computed once first.
     */
    private fun buildClipBounds(view: ViewGroup): ClipBounds {
        val clipChildren = view.clipChildren
        val clipToPadding = view.clipToPadding
        // When neither flag is set, the bounds are disabled and isPointInsideClip passes every
        // point.
        if (!clipChildren && !clipToPadding) return ClipBounds(false, 0f, 0f, 0f, 0f)
        val left = if (clipToPadding) view.paddingLeft.toFloat() else 0f
        val top = if (clipToPadding) view.paddingTop.toFloat() else 0f
        // With width 300 and paddingRight 20, right is 280 under clipToPadding and 300 with
        // clipChildren alone.
        val right = if (clipToPadding) (view.width - view.paddingRight).toFloat() else view.width.toFloat()
        val bottom = if (clipToPadding) (view.height - view.paddingBottom).toFloat() else view.height.toFloat()
        return ClipBounds(true, left, top, right, bottom)
    }

    /** Returns true if the point at index [i] in [localRootPoints] is inside the clip bounds. */
    private fun isPointInsideClip(localRootPoints: FloatArray, i: Int, clip: ClipBounds): Boolean {
        if (!clip.enabled) return true
        val px = localRootPoints[i * 2]
        val py = localRootPoints[i * 2 + 1]
        // Right and bottom are exclusive: with right at 280, x = 280 is clipped.
        return px >= clip.left && px < clip.right && py >= clip.top && py < clip.bottom
    }

    /** Transforms a root-local point into the child's local coordinate system. */
    private fun transformToChildCoords(view: ViewGroup, child: View, localRootPoints: FloatArray, i: Int): Pair<Float, Float>? {
        // Parent point (50, 60), child at left 10 and top 20, and a parent scrollY of 100 give
        // (40, 140) before any matrix is applied.
        var cx = localRootPoints[i * 2] - child.left + view.scrollX
        var cy = localRootPoints[i * 2 + 1] - child.top + view.scrollY
        val childMatrix = child.matrix
        if (childMatrix != null && !childMatrix.isIdentity) {
            // A singular matrix, such as a scale of zero, has no inverse, so no point can be
            // mapped into that child.
            if (!childMatrix.invert(inverseMatrix)) return null
            val mapped = floatArrayOf(cx, cy)
            inverseMatrix.mapPoints(mapped)
            cx = mapped[0]
            cy = mapped[1]
        }
        return Pair(cx, cy)
    }

    /** Returns children sorted top-first (highest z first). */
    private fun getChildrenTopFirst(group: ViewGroup, count: Int): List<View> {
        // With all z at zero, the children are read in reverse index order, last-drawn first,
        // through a view over the group with no copying.
        return if (!hasNonZeroZ(group, count)) {
            object : AbstractList<View>() {
                override val size = count
                override fun get(index: Int): View = group.getChildAt(count - 1 - index)
            }
        } else {
            val list = ArrayList<View>(count)
            for (i in count - 1 downTo 0) list.add(group.getChildAt(i))
            // Highest z comes first, so raised children are tested before lower ones whatever
            // their index.
            list.sortByDescending { it.z }
            list
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun canReceivePointerEvents(view: View): Boolean {
        // A view with an animation attached is still tested even when it is not VISIBLE.
        return view.visibility == View.VISIBLE || view.animation != null
    }

    private fun pointInView(view: View, localX: Float, localY: Float): Boolean {
        // The bounds are half-open: a point at x equal to width lies outside.
        return localX >= 0 && localY >= 0 && localX < view.width && localY < view.height
    }

    /** Returns true if any child has a non-zero z (elevation+translationZ), meaning z-sort is needed. */
    private fun hasNonZeroZ(group: ViewGroup, count: Int): Boolean {
        for (i in 0 until count) {
            // A single child with non-zero z makes the whole child list get copied and sorted.
            if (group.getChildAt(i).z != 0f) return true
        }
        return false
    }
}
