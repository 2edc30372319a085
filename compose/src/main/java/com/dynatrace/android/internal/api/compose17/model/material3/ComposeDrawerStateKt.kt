@file:JvmName("ComposeDrawerStateKt")

package com.dynatrace.android.internal.api.compose17.model.material3

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState

/**
 * The state a settled material3 drawer is in.
 */
internal fun DrawerState.toComposeDrawerState(): ComposeDrawerState =
    if (isOpen) ComposeDrawerState.OPEN else ComposeDrawerState.CLOSED

/**
 * A sheet that is shown (expanded or partially expanded) counts as an open drawer.
 */
internal fun SheetState.toComposeDrawerState(): ComposeDrawerState =
    if (currentValue == SheetValue.Hidden) ComposeDrawerState.CLOSED else ComposeDrawerState.OPEN
