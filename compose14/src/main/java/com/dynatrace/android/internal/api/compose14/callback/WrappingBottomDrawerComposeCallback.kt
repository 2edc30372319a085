/*
 * Wraps a bottom drawer's content lambda so each call first reports the drawer's converted state,
 * then composes the original content with the same scope, composer and change flags.
 */
package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.BottomDrawerState
import androidx.compose.runtime.Composer

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.material.toComposeDrawerState

/**
 * Wrapping callback that reports the bottom drawer state.
 */
class WrappingBottomDrawerComposeCallback(
    private val drawerCallback: BoxWithConstraintsScope.(Composer, Int) -> Unit,
    private val drawerState: BottomDrawerState
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // This runs on every composition of the content, so the state is reported again each time.
        InstrumentorComposeApi.onBottomDrawerStateChange(drawerState.toComposeDrawerState())
        drawerCallback.invoke(box, composer, changed)
    }
}
