/*
 * Wraps the content lambda of a material bottom drawer. Each time the lambda runs, the current
 * BottomDrawerState is converted and reported first, and then the original content runs with the
 * unchanged scope, composer and changed flags.
 */
package com.dynatrace.android.internal.api.compose14.callback.material

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.BottomDrawerState
import androidx.compose.runtime.Composer

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.material.toComposeDrawerState

internal class WrappingBottomDrawerComposeCallback(
    private val drawerCallback: (BoxWithConstraintsScope, Composer, Int) -> Unit,
    private val drawerState: BottomDrawerState
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // Reporting comes before the content call, so the state is sent even if the content
        // throws.
        InstrumentorComposeApi.onBottomDrawerStateChange(drawerState.toComposeDrawerState())
        drawerCallback.invoke(box, composer, changed)
    }
}
