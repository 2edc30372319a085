package com.dynatrace.android.sessionreplay.model

/**
 * Specifies whether a compound button was switched off or on (or the default value).
 */
internal enum class CompoundButtonAction(val value: Int) {
    /**
     * Compound button was interacted with but the state cannot be inferred.
     */
    UNDEFINED(0),

    /**
     * Compound button was switched off.
     */
    OFF(1),

    /**
     * Compound button was switched on.
     */
    ON(2);

    /**
     * Prints the constant name; the numeric value, where UNDEFINED is 0, is read through value.
     */
    override fun toString(): String {
        return name
    }
}
