/*
 * Wraps a composable bottom drawer content lambda so that each invocation first reports the
 * converted BottomDrawerState to InstrumentorComposeApi, then runs the wrapped lambda with the
 * same arguments.
 */
package com.dynatrace.android.internal.api.compose15.callback

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.BottomDrawerState
import androidx.compose.runtime.Composer
import com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose15.model.toComposeDrawerState

internal class WrappingBottomDrawerComposeCallback(
    private val drawerCallback: (BoxWithConstraintsScope, Composer, Int) -> Unit,
    private val drawerState: BottomDrawerState,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {

    /**
     * If toComposeDrawerState returns null, no state change is reported, but the wrapped lambda
     * still runs.
     */
    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        (drawerState.toComposeDrawerState())?.let(InstrumentorComposeApi::onDrawerStateChange)
        //Invoke the original callback.
        drawerCallback(box, composer, changed)
    }
}
