/*
 * Does the same wrapping as the bottom drawer callback, but for a modal drawer. Each invocation
 * converts the DrawerState, reports it when it is non-null, and then runs the original content
 * unchanged.
 */
package com.dynatrace.android.internal.api.compose17.callback.material

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.DrawerState
import androidx.compose.runtime.Composer
import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.material.toComposeDrawerState

/**
 * Reports the current drawer state before delegating to the wrapped drawer content.
 */
class WrappingModalDrawerComposeCallback(
    private val drawerCallback: (BoxWithConstraintsScope, Composer, Int) -> Unit,
    private val drawerState: DrawerState
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        drawerState.toComposeDrawerState()?.let(InstrumentorComposeApi::onDrawerStateChange)
        // The scope, composer and changed flags are passed through untouched, so the wrapped
        // content receives exactly what it was invoked with.
        drawerCallback(box, composer, changed)
    }
}
