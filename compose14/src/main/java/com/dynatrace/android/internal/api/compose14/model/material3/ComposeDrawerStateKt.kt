@file:JvmName("ComposeDrawerStateKt")

package com.dynatrace.android.internal.api.compose14.model.material3

import androidx.compose.material3.DrawerState
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState

/**
 * The state a settled material3 drawer is in.
 */
internal fun DrawerState.toComposeDrawerState(): ComposeDrawerState =
    if (isOpen) ComposeDrawerState.OPEN else ComposeDrawerState.CLOSED
