package com.dynatrace.android.sessionreplay.model

import java.util.Date

/**
 * An event that lasts: it ends at [endTime] rather than at its start time.
 */
interface Durable {
    val endTime: Date
}
