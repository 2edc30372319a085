package com.dynatrace.android.sessionreplay.model

import kotlin.jvm.JvmInline

/**
 * time in milliseconds
 */
@JvmInline
value class Millis(val value: Long)
