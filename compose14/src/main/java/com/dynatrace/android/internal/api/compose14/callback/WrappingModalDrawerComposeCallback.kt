/*
 * Wraps a modal drawer's content lambda so that each composition first reports the drawer's state
 * to InstrumentorComposeApi, mapped to ComposeDrawerState, and then runs the original content with
 * the same scope, composer and changed flags.
 */
package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.DrawerState
import androidx.compose.runtime.Composer

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.material.toComposeDrawerState

class WrappingModalDrawerComposeCallback(
    private val drawerCallback: BoxWithConstraintsScope.(Composer, Int) -> Unit,
    private val drawerState: DrawerState
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // When toComposeDrawerState gives null, nothing is reported, but the drawer content still
        // composes.
        drawerState.toComposeDrawerState()?.let { InstrumentorComposeApi.onModalDrawerStateChange(it) }
        // The arguments pass through unchanged, so the wrapped content gets the composer and
        // changed bits exactly as the runtime supplied them.
        drawerCallback.invoke(box, composer, changed)
    }
}
