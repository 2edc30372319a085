/*
 * Represents a region as a set of rectangles and derives new regions rect by rect, by clipping to
 * one rectangle or subtracting another region; equal rectangles collapse into one set entry.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Rect
import com.dynatrace.android.sessionreplay.tracking.extensions.difference
import com.dynatrace.android.sessionreplay.tracking.extensions.intersectWith

data class DividedRectangles(
    val rectangles: Set<Rect> = mutableSetOf(),
) {
    constructor(rect: Rect) : this(mutableSetOf(rect))

    fun isEmpty(): Boolean {
        // An empty set also counts as empty, and so does any rect whose width or height is zero or
        // negative.
        return rectangles.all { rect ->
            rect.left >= rect.right || rect.top >= rect.bottom
        }
    }

    fun intersection(rect: Rect): DividedRectangles {
        return DividedRectangles(
            rectangles = rectangles
                .mapNotNullTo(mutableSetOf()) { it.intersectWith(rect) },
        )
    }

    fun difference(with: DividedRectangles): DividedRectangles {
        return DividedRectangles(
            rectangles = rectangles
                .flatMapTo(mutableSetOf()) {
                    it.difference(with.rectangles)
                },
        )
    }
}
