/*
 * View helpers for identity, visibility and tree walks. They find Compose hosts by class check or
 * class name, and climb to the window's top view.
 */
package com.dynatrace.android.sessionreplay.tracking.utils

import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.platform.ComposeView

import java.util.LinkedList
import java.util.Queue

internal fun View.getIdentityHashCode(): Int{
    return System.identityHashCode(this)
}

// Compose may be missing at runtime, so the type check can fail with a linkage error
internal fun View.isComposeView(): Boolean =
    try {
         this is ComposeView
    } catch (_: Throwable) {
        false
    }

/**
 * Walks this view and its descendants breadth-first, matching the simple class name so no Compose
 * class is loaded. Subclasses with other names are not matched.
 */
internal fun View.findComposeViews() : List<View> {
    val result: MutableList<View> = mutableListOf()
    val queue: Queue<View> = LinkedList()
    queue.add(this)
    while (queue.isNotEmpty()) {
        val currentView: View = queue.remove()

        if (currentView.javaClass.simpleName == "ComposeView") {
            result.add(currentView)
        }

        if (currentView is ViewGroup) {
            for (i in 0 until currentView.childCount) {
                queue.add(currentView.getChildAt(i))
            }
        }
    }
    return result
}

/**
 * Checks only this view's own flags, not its ancestors.
 */
internal fun View.isVisible() = this.visibility == View.VISIBLE && alpha > 0.0f

/**
 * Climbs until the parent is not a View or is named DecorView, and returns the view directly below
 * it.
 */
internal fun View.findDecorView(): View = if (parent is View && (parent as View).javaClass.simpleName != "DecorView") {
    (parent as View).findDecorView()
} else {
    this
}
