/*
 * Wraps the content lambda of a material modal drawer. Each invocation reports the drawer's
 * converted state before the original content runs with the same scope, composer and changed
 * flags.
 */
package com.dynatrace.android.internal.api.compose14.callback.material

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.DrawerState
import androidx.compose.runtime.Composer

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.material.toComposeDrawerState

internal class WrappingModalDrawerComposeCallback(
    private val drawerCallback: (BoxWithConstraintsScope, Composer, Int) -> Unit,
    private val drawerState: DrawerState
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(box: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // Conversion can give null; then nothing is reported, but the content still runs.
        drawerState.toComposeDrawerState()?.let { InstrumentorComposeApi.onModalDrawerStateChange(it) }
        drawerCallback.invoke(box, composer, changed)
    }
}
