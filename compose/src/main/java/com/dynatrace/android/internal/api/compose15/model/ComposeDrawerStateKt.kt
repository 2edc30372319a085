/*
 * Maps the Material bottom drawer and modal drawer states to ComposeDrawerState with one shared
 * rule: null when the drawer is settled, otherwise the direction it is travelling.
 */
@file:JvmName("ComposeDrawerStateKt")

package com.dynatrace.android.internal.api.compose15.model

import androidx.compose.material.BottomDrawerState
import androidx.compose.material.DrawerState
import androidx.compose.material.ExperimentalMaterialApi

// Returns the state the drawer is moving to, or null while it is not changing.
@OptIn(ExperimentalMaterialApi::class)
internal fun BottomDrawerState.toComposeDrawerState(): ComposeDrawerState? = if (this.targetValue == this.currentValue) {
    null
} else if (this.isClosed) {
    ComposeDrawerState.OPEN
} else {
    ComposeDrawerState.CLOSED
}

/**
 * The same rule for the modal drawer, e.g. current Open with target Closed gives CLOSED.
 */
internal fun DrawerState.toComposeDrawerState(): ComposeDrawerState? =
    if (targetValue == currentValue) {
        null
    } else if (isClosed) {
        ComposeDrawerState.OPEN
    } else {
        ComposeDrawerState.CLOSED
    }
