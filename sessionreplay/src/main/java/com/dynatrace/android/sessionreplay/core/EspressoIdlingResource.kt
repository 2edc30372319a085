package com.dynatrace.android.sessionreplay.core

// Idling hooks are no-ops in this build.
internal object EspressoIdlingResource {
    /**
     * Both hooks have empty bodies, so calls have no effect and need no pairing.
     */
    fun increment() {}
    fun decrement() {}
}
