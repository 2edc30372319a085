/*
 * Immutable holder of one fragment name; equality compares the name.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class FragmentMetadata(val name: String)
