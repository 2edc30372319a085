/*
 * Wraps a composable modal drawer content lambda so that each invocation first reports the
 * converted DrawerState to InstrumentorComposeApi, then forwards the same box, composer and
 * changed flags to the wrapped lambda.
 */
package com.dynatrace.android.internal.api.compose15.callback

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.DrawerState
import androidx.compose.runtime.Composer
import com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose15.model.toComposeDrawerState

internal class WrappingModalDrawerComposeCallback(
    private val drawerCallback: (BoxWithConstraintsScope, Composer, Int) -> Unit,
    private val drawerState: DrawerState,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {

    /**
     * A null conversion result skips only the report, never the wrapped drawer content.
     */
    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        (drawerState.toComposeDrawerState())?.let(InstrumentorComposeApi::onDrawerStateChange)
        //Invoke the original callback.
        drawerCallback(box, composer, changed)
    }
}
