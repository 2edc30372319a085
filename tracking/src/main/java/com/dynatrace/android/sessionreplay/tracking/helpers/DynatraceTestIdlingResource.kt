/*
 * Test hooks whose increment and decrement calls do nothing here.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

internal object DynatraceTestIdlingResource {
    fun increment(message: String? = null) {}
    fun decrement(message: String? = null) {}
}
