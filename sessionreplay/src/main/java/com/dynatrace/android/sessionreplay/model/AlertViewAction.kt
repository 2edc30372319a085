package com.dynatrace.android.sessionreplay.model

/**
 * Specifies whether an alert view has appeared or disappeared.
 */
internal enum class AlertViewAction(val value: Int) {
    /**
     * Alert view has appeared.
     */
    APPEAR(0),

    /**
     * Alert view has disappeared.
     */
    DISAPPEAR(1);

    /**
     * Prints the constant name, not its numeric value.
     */
    override fun toString(): String {
        return name
    }
}
