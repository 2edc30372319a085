/*
 * Ties something to a single point in time, exposed as a Date.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date

interface Timeable {
    val time: Date
}
