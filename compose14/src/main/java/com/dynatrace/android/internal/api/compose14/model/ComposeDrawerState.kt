package com.dynatrace.android.internal.api.compose14.model

/**
 * Open or closed state of a drawer.
 */
internal enum class ComposeDrawerState {
    OPEN,
    CLOSED
}
