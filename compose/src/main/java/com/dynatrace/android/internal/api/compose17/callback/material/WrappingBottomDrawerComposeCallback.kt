/*
 * Wraps bottom drawer content so that each time the content lambda runs, the drawer's state is
 * converted and reported, and then the original content runs with the same arguments.
 */
package com.dynatrace.android.internal.api.compose17.callback.material

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.BottomDrawerState
import androidx.compose.runtime.Composer
import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.material.toComposeDrawerState

/**
 * Reports the current drawer state before delegating to the wrapped drawer content.
 */
class WrappingBottomDrawerComposeCallback(
    private val drawerCallback: (BoxWithConstraintsScope, Composer, Int) -> Unit,
    private val drawerState: BottomDrawerState
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // Reporting comes first and is skipped when the conversion yields null. The content call
        // below runs either way.
        drawerState.toComposeDrawerState()?.let(InstrumentorComposeApi::onDrawerStateChange)
        drawerCallback(box, composer, changed)
    }
}
