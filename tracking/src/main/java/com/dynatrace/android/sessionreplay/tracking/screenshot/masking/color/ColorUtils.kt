package com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color

import android.graphics.Color

import java.util.Locale

/**
 * Mask for the low 24 bits of an ARGB color value (0xAARRGGBB), isolating the RGB channels.
 * Applied before [String.format] in [toRgbHex] to produce a 6-character color string without
 * an alpha component.
 */
const val RGB_MASK = 0xFF_FF_FF

/**
 * Extension function for [Int] that drops the alpha value, returning an opaque color
 */
fun Int.removeAlpha(): Int {
    // Color.rgb always sets alpha to 0xFF, so 0x80123456 becomes 0xFF123456.
    return Color.rgb(Color.red(this), Color.green(this), Color.blue(this))
}

/**
 * Extension function for [Int] for returning the 6-character hex representation
 */
fun Int.toRgbHex(): String = String.format(Locale.US, "%06X", this and RGB_MASK)
