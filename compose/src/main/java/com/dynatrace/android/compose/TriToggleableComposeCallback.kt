package com.dynatrace.android.compose

import androidx.compose.ui.state.ToggleableState

/**
 * Wraps the onClick of a tri-state toggleable; each click is reported as a user action.
 */
open class TriToggleableComposeCallback(
    private val onClick: () -> Unit,
    state: ToggleableState,
) : () -> Unit, ToggleableDataProvider {
    override fun invoke() {
        runAsUserAction("Checkbox", onClick)
    }
}
