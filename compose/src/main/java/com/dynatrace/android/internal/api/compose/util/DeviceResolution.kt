package com.dynatrace.android.internal.api.compose.util

import android.content.Context
import android.util.Size

/**
 * Size of the device screen in pixels.
 */
internal fun Context.getDeviceResolution(): Size =
    resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }
