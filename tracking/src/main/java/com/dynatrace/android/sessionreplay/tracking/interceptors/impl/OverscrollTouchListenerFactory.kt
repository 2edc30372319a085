/*
 * Builds overscroll touch listeners that flag an overscroll once the drag passes 0.01 of the
 * view's height or width.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View

/**
 * Factory for creating OverscrollTouchListener instances.
 */
internal open class OverscrollTouchListenerFactory {
    /**
     * The returned listener always returns false from onTouch, so the view's own touch handling
     * still receives every event.
     */
    open fun create(view: View, onOverscrollStateChanged: (Boolean) -> Unit): View.OnTouchListener =
        OverscrollTouchListener(view = view, onOverscrollStateChanged = onOverscrollStateChanged)
}
