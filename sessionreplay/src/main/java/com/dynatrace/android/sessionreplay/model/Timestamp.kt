/*
 * Wraps a Long without boxing on the JVM, and each plus operator adds the raw values.
 */
package com.dynatrace.android.sessionreplay.model

import kotlin.jvm.JvmInline

@JvmInline
internal value class Timestamp(val value: Long) {

    operator fun plus(duration: Duration) =
        Timestamp(value + duration.value)

    /**
     * For example, Timestamp(5) plus Timestamp(7) gives Timestamp(12); a sum past Long.MAX_VALUE
     * wraps around as plain Long addition does.
     */
    operator fun plus(timestamp: Timestamp) =
        Timestamp(value + timestamp.value)
}
