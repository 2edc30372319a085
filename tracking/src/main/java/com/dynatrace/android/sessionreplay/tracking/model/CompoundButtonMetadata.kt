/*
 * Wraps one action that is always one of three values: UNDEFINED, OFF or ON.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class CompoundButtonMetadata(val action: Action) {

    enum class Action {
        UNDEFINED,
        OFF,
        ON
    }
}
