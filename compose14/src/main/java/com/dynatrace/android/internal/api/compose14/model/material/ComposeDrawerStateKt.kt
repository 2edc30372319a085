@file:JvmName("ComposeDrawerStateKt")

package com.dynatrace.android.internal.api.compose14.model.material

import androidx.compose.material.BottomDrawerState
import androidx.compose.material.DrawerState
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState

/**
 * The state the bottom drawer is in now; the drawer handler compares it with the previous one.
 */
internal fun BottomDrawerState.toComposeDrawerState(): ComposeDrawerState =
    if (isClosed) ComposeDrawerState.CLOSED else ComposeDrawerState.OPEN

/**
 * The state the modal drawer is moving to, or null while it is at rest.
 */
internal fun DrawerState.toComposeDrawerState(): ComposeDrawerState? =
    if (targetValue == currentValue) {
        null
    } else if (isClosed) {
        ComposeDrawerState.OPEN
    } else {
        ComposeDrawerState.CLOSED
    }
