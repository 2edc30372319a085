/*
 * Wraps a Material 3 drawer's Float-returning lambda so each call reports the drawer state, then
 * returns the original lambda's value unchanged.
 */
package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.material3.DrawerState

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi

class WrappingModalNavigationDrawerComposeCallback(
    private val drawerCallback: () -> Float,
    private val drawerState: DrawerState
) : () -> Float {
    override fun invoke(): Float {
        InstrumentorComposeApi.onNavigationDrawerStateChange(drawerState)
        return drawerCallback.invoke()
    }
}
