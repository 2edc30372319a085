package com.dynatrace.android.compose

/**
 * Wraps the value change function of a toggleable (with the value before the toggle); each toggle
 * is reported as a user action.
 */
open class ToggleableComposeCallback(
    private val onValueChange: (Boolean) -> Unit,
    value: Boolean,
) : (Boolean) -> Unit, ToggleableDataProvider {
    override fun invoke(newValue: Boolean) {
        runAsUserAction("Toggle") { onValueChange(newValue) }
    }
}
