/*
 * Subtracts rectangles. `crop` splits a rect into up to four pieces around its overlap with
 * another rect: full-width bands above and below, then side pieces within the overlap's rows.
 * `difference` crops against each rect in the set separately and unions the pieces, so results
 * rely on `Rect` equality for deduplication.
 */
package com.dynatrace.android.sessionreplay.tracking.extensions

import android.graphics.Rect

/**
 * Zeroes all four edges, leaving an empty rect.
 */
internal fun Rect.clear() {
    this.left = 0
    this.right = 0
    this.top = 0
    this.bottom = 0
}

@Suppress("MagicNumber")
internal fun Rect.difference(compareWithRects: Set<Rect>): Set<Rect> {
    val differenceRectangles = mutableSetOf<Rect>()
    for (rect in compareWithRects) {
        val elements = this.crop(rect)
        differenceRectangles.addAll(elements)
    }

    // When there are several resulting rectangles, the original rectangle itself is dropped
    if (differenceRectangles.size > 1) {
        // `crop` returns the receiver itself for a non-overlapping rect, so that whole copy is
        // dropped once other pieces exist.
        differenceRectangles.remove(this)
    }

    return differenceRectangles
}

internal fun Rect.intersectWith(rect: Rect): Rect? {
    // `Rect.intersect` overwrites its receiver, so it runs on a copy to leave `this` unchanged.
    val intersection = Rect(this)
    return if (intersection.intersect(rect)) {
        intersection
    } else {
        null
    }
}

@Suppress("ReturnCount")
internal fun Rect.crop(compareWith: Rect): Set<Rect> {
    // Without overlap, the result is a set holding the receiver itself.
    val intersection = this.intersectWith(compareWith) ?: return mutableSetOf(this)
    // Example: this=(0,0,10,10), compareWith=(3,4,6,7). The chop amounts are 4 and 7, giving top
    // (0,0,10,4) and bottom (0,7,10,10). The width step then yields left (0,4,3,7) and right
    // (6,4,10,7).
    val differenceRectangles = cropDividedHeight(this, intersection)
    // New rectangle to subtract
    // It is the same as the intersection above but with
    // the width of the original rectangle.
    val intersectionWithRectWidth = Rect(
        this.left,
        intersection.top,
        this.right,
        intersection.bottom,
    )
    // Only the overlap check matters here; the intersected rect is discarded.
    intersectionWithRectWidth.intersectWith(compareWith) ?: return differenceRectangles
    val croppedRectangles = cropDividedWidth(intersectionWithRectWidth, intersection)
    differenceRectangles.addAll(croppedRectangles)

    return differenceRectangles
}

private fun cropDividedHeight(original: Rect, intersection: Rect): MutableSet<Rect> {
    val (chopAmountTop, chopAmountBottom) = getChopAmountsFrom(original.top, intersection.top, intersection.height())

    val differenceRectangles = mutableSetOf<Rect>()

    val topRect = Rect(
        original.left,
        original.top,
        original.right,
        original.top + chopAmountTop,
    )
    val bottomRect = Rect(
        original.left,
        original.top + chopAmountBottom,
        original.right,
        original.bottom,
    )

    // A piece has zero height when the intersection touches that edge, so it is skipped.
    if (!topRect.isEmpty) {
        differenceRectangles.add(topRect)
    }
    if (!bottomRect.isEmpty) {
        differenceRectangles.add(bottomRect)
    }

    return differenceRectangles
}

private fun cropDividedWidth(original: Rect, intersection: Rect): MutableSet<Rect> {
    val (chopAmountLeft, chopAmountRight) = getChopAmountsFrom(original.left, intersection.left, intersection.width())

    val differenceRectangles = mutableSetOf<Rect>()

    val leftRect = Rect(
        original.left,
        original.top,
        original.left + chopAmountLeft,
        original.bottom,
    )
    val rightRect = Rect(
        original.left + chopAmountRight,
        original.top,
        original.right,
        original.bottom,
    )

    if (!leftRect.isEmpty) {
        differenceRectangles.add(leftRect)
    }
    if (!rightRect.isEmpty) {
        differenceRectangles.add(rightRect)
    }

    return differenceRectangles
}

/**
 * Returns offsets from `origin` where the intersection starts and ends on one axis. For example,
 * origin 0, start 4 and size 3 give (4, 7).
 */
private fun getChopAmountsFrom(origin: Int, originIntersection: Int, size: Int): Pair<Int, Int> {
    var chopAmountFirst = 0
    var chopAmountSecond = 0
    if (origin <= originIntersection) {
        val originAxis = originIntersection - origin
        chopAmountFirst = originAxis
        chopAmountSecond = originAxis + size
    } else {
        val originAxis = originIntersection + size
        chopAmountFirst = originAxis - origin
        chopAmountSecond = originAxis
    }

    return Pair(chopAmountFirst, chopAmountSecond)
}
