package com.dynatrace.android.sessionreplay.core

/**
 * Hooks called when the pipeline becomes busy or idle. They do nothing here.
 *
 * Increments and decrements can be called with a String parameter describing the reason. This is only
 * for documentation purposes, and is ignored.
 */
object DynatraceTestIdlingResource {

    /**
     * The message exists only so call sites can document the reason; it is ignored.
     */
    internal fun increment(message: String? = null) {
    }

    internal fun decrement(message: String? = null) {
    }
}
