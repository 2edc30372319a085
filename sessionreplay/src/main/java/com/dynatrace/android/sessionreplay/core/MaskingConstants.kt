/*
 * Holds the default mask color as a six-character string constant.
 */
package com.dynatrace.android.sessionreplay.core

internal object MaskingConstants {
    const val DEFAULT_MASK_COLOR = "000000"
}
