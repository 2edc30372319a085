/*
 * Stands in for a modal drawer's content lambda by matching its three-argument function type. Each
 * time Compose invokes the content, the current DrawerState is converted and reported first, and
 * then the original content runs with the same box, composer and changed flags.
 */
package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.DrawerState
import androidx.compose.runtime.Composer

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.toComposeDrawerState

/**
 * Wraps the drawerCallback and reports the drawer state to InstrumentorComposeApi before invoking it
 */
internal class WrappingModalDrawerComposeCallback(
    private val drawerCallback : BoxWithConstraintsScope.(Composer, Int) -> Unit,
    private val drawerState: DrawerState,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {

    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // When the conversion yields null, no report is made, yet the content is still invoked.
        toComposeDrawerState(drawerState)?.let {
            InstrumentorComposeApi.onDrawerStateChange(it)
        }
        drawerCallback.invoke(box, composer, changed)
    }
}
