/*
 * Gives epoch milliseconds and checks whether the caller is on the main looper.
 */
package com.dynatrace.android.sessionreplay.core.utils

import android.os.Looper

import java.util.Date

internal fun currentTime() = Date().time

internal fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
