package com.dynatrace.android.sessionreplay.tracking.request

import android.graphics.Bitmap
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata

/**
 * An object that contains the information and data requested in a [UIRequest].
 *
 * If the metadata or bitmap can not be retrieved for the current view, then [UIResponse.error] will include it
 *
 * @property viewMetadata The [ViewMetadata], null if not requested
 * @property bitmap The Bitmap of the view, null if not requested
 * @property error The [Error], if any
 */
data class UIResponse(
    val viewMetadata: ViewMetadata? = null,
    val bitmap: Bitmap? = null,
    val error: Error? = null,
) {
    /**
     * A response has room for only one error. Nothing in UIResponse stops the error from being set
     * while viewMetadata or bitmap is non-null, so check each field.
     */
    enum class Error(
        val errorMsg: String,
    ) {
        /**
         * No current metadata exists and it was requested.
         */
        NO_VIEW_METADATA("There is no current view metadata and it was requested"),

        /**
         * Cannot retrieve the screenshot of the display and it was requested.
         */
        NO_BITMAP("Cannot get screenshot and it was requested")
    }
}
