@file:JvmName("ComposeDrawerStateKt")

package com.dynatrace.android.internal.api.compose17.model

import androidx.compose.material.BottomDrawerState
import androidx.compose.material.DrawerState
import com.dynatrace.android.internal.api.compose17.model.material.toComposeDrawerState as toState

/**
 * Function form of the material drawer mappings, for the root drawer callbacks.
 */
internal fun toComposeDrawerState(drawerState: DrawerState): ComposeDrawerState? = drawerState.toState()

internal fun toComposeDrawerState(drawerState: BottomDrawerState): ComposeDrawerState? = drawerState.toState()
