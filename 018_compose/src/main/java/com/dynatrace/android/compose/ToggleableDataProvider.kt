package com.dynatrace.android.compose

/**
 * Implemented by the toggle callbacks, so that the rewritten code never wraps one twice.
 */
interface ToggleableDataProvider {
    /**
     * The value before the toggle, as text ("true", "false", or a ToggleableState name).
     */
    val toggleableValue: String
}
