package com.dynatrace.android.compose

import androidx.compose.ui.semantics.Role

/**
 * Wraps the onClick of clickable modifiers; each click is reported as a user action.
 */
class ClickableComposeCallback(
    private val onClick: () -> Unit,
    private val role: Role?,
    private val clickType: String,
) : () -> Unit {
    override fun invoke() {
        runAsUserAction(role?.toString() ?: clickType, onClick)
    }
}
