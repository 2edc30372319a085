/*
 * Holds a private flag constant in the file-level class ScreenshotHandlerKt.
 */
@file:JvmName("ScreenshotHandlerKt")

package com.dynatrace.android.sessionreplay.tracking.helpers

private const val PIXELCOPY_ENABLED: Boolean = false
