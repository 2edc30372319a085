/*
 * Open or closed, the two states that the drawer and sheet mappings return.
 */
package com.dynatrace.android.internal.api.compose17.model

internal enum class ComposeDrawerState {
    OPEN,
    CLOSED
}
