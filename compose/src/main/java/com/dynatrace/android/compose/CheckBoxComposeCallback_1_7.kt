package com.dynatrace.android.compose

/**
 * Wraps the toggle lambda of a material Checkbox (1.7 and later); each toggle is reported as a
 * user action.
 */
class CheckBoxComposeCallback_1_7(
    callback: () -> Unit,
    onValueChange: ((Boolean) -> Unit)?,
    value: Boolean,
) : WrappingToggleableComposeCallback(callback, onValueChange, value, "Checkbox")
