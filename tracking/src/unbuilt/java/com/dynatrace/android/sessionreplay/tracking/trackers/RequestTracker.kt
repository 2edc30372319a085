/*
 * Answers a UI request by gathering the view metadata and full screenshot it asks for, then
 * passing both to a callback as one response. doRequest uses the request's own view, or else the
 * UI state's current view. It reads metadata at once, and getBitmap's callback builds the
 * response. Missing data throws a private exception, which doRequest turns into an error response.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.graphics.Bitmap
import com.dynatrace.android.sessionreplay.tracking.helpers.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import com.dynatrace.android.sessionreplay.tracking.request.UIRequest
import com.dynatrace.android.sessionreplay.tracking.request.UIResponse

class RequestTracker(private val uiState: UIState, private val screenshotHandler: ScreenshotHandler) {

    fun doRequest(request: UIRequest, onResponse: (UIResponse) -> Unit) {
        try {
            val currentView = request.withView
                ?.let { UIView(it) } ?: uiState.getCurrentView()
            val viewMetadata = getCurrentViewMetadata(request, currentView)
            getBitmap(request, currentView) { bitmap ->
                onResponse.invoke(
                    UIResponse(
                        viewMetadata = viewMetadata,
                        bitmap = bitmap
                    )
                )
            }
        } catch (error: InvalidUiStateException) {
            // Exceptions thrown before the screenshot call reach the callback as an error response
            // instead of a success response.
            onResponse.invoke(UIResponse(responseError = error.responseError))
        }
    }

    private inner class InvalidUiStateException(val responseError: UIResponse.Error) : IllegalStateException()

    private fun getCurrentViewMetadata(request: UIRequest, view: UIView?): ViewMetadata? {
        return if (request.withViewMetadata) {
            // If metadata is requested but there is no view or no metadata, the request fails with
            // NO_VIEW_METADATA before any screenshot is taken.
            view?.metadata ?: throw InvalidUiStateException(UIResponse.Error.NO_VIEW_METADATA)
        } else null
    }

    private fun getBitmap(request: UIRequest, currentView: UIView?, onBitmap: (Bitmap?) -> Unit) {
        if (request.withFullScreenshot) {
            when (currentView) {
                null -> throw InvalidUiStateException(UIResponse.Error.NO_BITMAP)
                else -> screenshotHandler.takeScreenshot(currentView, onBitmap)
            }
        } else {
            // When no screenshot is requested, the callback runs at once with a null bitmap, so a
            // response is still sent.
            onBitmap.invoke(null)
        }
    }
}
