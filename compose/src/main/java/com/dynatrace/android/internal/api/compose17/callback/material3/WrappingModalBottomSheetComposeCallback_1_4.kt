/*
 * Handles a composable lambda of (Composer, Int). Each invocation reports the SheetState, then
 * calls the wrapped lambda with the unchanged composer and changed flags.
 */
package com.dynatrace.android.internal.api.compose17.callback.material3

import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composer
import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi

class WrappingModalBottomSheetComposeCallback_1_4(
    private val drawerCallback: (Composer, Int) -> Unit,
    private val sheetState: SheetState
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        InstrumentorComposeApi.onSheetStateChange(sheetState)
        drawerCallback(composer, changed)
    }
}
