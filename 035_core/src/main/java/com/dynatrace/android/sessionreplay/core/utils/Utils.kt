package com.dynatrace.android.sessionreplay.core.utils

import android.graphics.Bitmap
import android.os.Looper
import android.view.View

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import com.dynatrace.android.sessionreplay.tracking.request.UIRequest

import java.util.Date

internal fun currentTime() = Date().time

internal fun getTrackingEventInfo(view: View? = null, trackingHandler: (ViewMetadata, Bitmap?) -> Unit) {
    // Nothing happens on a null response. An error only logs a warning, and missing metadata
    // without an error skips the handler.
    TrackingManager.request(UIRequest(view = view))?.let { response ->
        val viewMetadata = response.viewMetadata
        val error = response.error
        if (error == null) {
            viewMetadata?.let {
                trackingHandler(it, response.bitmap)
            }
        } else {
            DTLogger.warning(error.errorMsg)
        }
    }
}

/**
 * A thread without a Looper yields null here, so the result is false.
 */
internal fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
