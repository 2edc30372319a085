/*
 * Stands in for a bottom drawer's content lambda by matching its three-argument function type.
 * Each time Compose invokes the content, the current drawer state is converted and reported first,
 * and only then is the original content run with the same arguments.
 */
package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.BottomDrawerState
import androidx.compose.runtime.Composer

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.toComposeDrawerState

/**
 * Wraps the drawerCallback and reports the drawer state to InstrumentorComposeApi before invoking it
 */
internal class WrappingBottomDrawerComposeCallback(
    private val drawerCallback : BoxWithConstraintsScope.(Composer, Int) -> Unit,
    private val drawerState: BottomDrawerState,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {

    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // A null conversion result skips the report, but the wrapped content still runs on every
        // call.
        toComposeDrawerState(drawerState)?.let {
            InstrumentorComposeApi.onDrawerStateChange(it)
        }
        drawerCallback.invoke(box, composer, changed)
    }
}
