/*
 * Shared multiplier for combining field hash codes, as in DataJob.
 */
package com.dynatrace.android.sessionreplay

internal object Constants{
    internal const val HASHCODE_MULTIPLIER = 31
}
