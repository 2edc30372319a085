package com.dynatrace.android.internal.api.compose17.handler

/**
 * Tells the compound-button and table handlers whether a scroll is in progress.
 */
interface ScrollStatusProvider {
    fun isScrolling(): Boolean
}
