package com.dynatrace.android.compose

/**
 * Wraps the toggle lambda of a toggle (the original lambda, the app's value callback and the value
 * before the toggle); each toggle is reported as a user action.
 */
open class WrappingToggleableComposeCallback @JvmOverloads constructor(
    private val callback: () -> Unit,
    private val onValueChange: ((Boolean) -> Unit)?,
    value: Boolean,
    private val defaultName: String = "Toggle",
) : () -> Unit, ToggleableDataProvider {
    override fun invoke() {
        runAsUserAction(defaultName, callback)
    }
}
