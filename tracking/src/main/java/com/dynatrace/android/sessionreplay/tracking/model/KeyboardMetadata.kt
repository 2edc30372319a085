/*
 * Holds an isOpen flag, plus x, y, width and height that default to zero.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class KeyboardMetadata(
    val isOpen: Boolean,
    val x: Int = 0,
    val y: Int = 0,
    val width: Int = 0,
    val height: Int = 0
)
