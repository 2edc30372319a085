/*
 * Wraps a Long length of time in an inline value class that states no unit.
 */
package com.dynatrace.android.sessionreplay.model

@JvmInline
internal value class Duration(val value: Long)
