package com.dynatrace.android.sessionreplay.tracking.helpers

/**
 * Callers may invoke these freely because the message argument is never read.
 */
public object EspressoTrackingIdlingResource {

    // Intentionally a no-op.
    public fun increment(message: String? = null) {
    }

    // Intentionally a no-op.
    public fun decrement(message: String? = null) {
    }
}
