package com.dynatrace.android.sessionreplay.tracking.model

/**
 * UNDEFINED is a third state beside OFF and ON, so a `when` on action needs all three.
 */
internal data class CompoundButtonMetadata(val action: Action) {

    internal enum class Action {
        UNDEFINED,
        OFF,
        ON
    }
}
