package com.dynatrace.android.compose

/**
 * The toggleable callback under the name the rewritten code of this Compose version uses.
 */
class ToggleableComposeCallback_1_7(onValueChange: (Boolean) -> Unit, value: Boolean) : ToggleableComposeCallback(onValueChange, value)
