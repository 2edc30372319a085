/*
 * Holds the 1024 factor for converting between binary size units.
 */
package com.dynatrace.android.sessionreplay.data.utils

object Constants {
    const val KILO_CONVERSION = 1024L
}
