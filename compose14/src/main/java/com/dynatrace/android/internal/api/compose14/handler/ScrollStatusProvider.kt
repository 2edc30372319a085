package com.dynatrace.android.internal.api.compose14.handler

/**
 * Tells the compound-button and table handlers whether a scroll is in progress.
 */
internal interface ScrollStatusProvider {
    fun isScrolling(): Boolean
}
