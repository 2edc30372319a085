/*
 * Describes a web view loading a URL as an Event; without arguments it gets a random UUID id and
 * the current time.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class WebViewLoadEvent(
    val url: String,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    metadata: UIMetadata? = null,
) : Event(id, startTime, screenshotId, screenshotSize, metadata) {

    override val type: EventType = EventType.WEBVIEW_LOAD

    override fun toString(): String {
        // Only the URL is printed; the id, time, screenshot and metadata are left out.
        return "WebViewLoadEvent(url='$url')"
    }
}
