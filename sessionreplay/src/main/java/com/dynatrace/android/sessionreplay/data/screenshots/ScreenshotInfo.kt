/*
 * Pairs a screenshot identifier with its size as an immutable value.
 */
package com.dynatrace.android.sessionreplay.data.screenshots

data class ScreenshotInfo(val id: String, val size: Long)
