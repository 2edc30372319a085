/*
 * Turns an event into a JSON object that holds the fields shared by every event type: the numeric
 * value of its start time, an optional screenshot id and a type name. RichEventSerializer takes
 * such an object as its base and adds the fields that depend on the event's subtype.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization

import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.EventType
import org.json.JSONObject

internal class BaseEventSerializer {
    operator fun invoke(event: Event): JSONObject {
        return JSONObject().apply {
            put("startTime", event.startTime.time)
            // The key is written only when a screenshot id exists, so events without one have no
            // screenshotId key at all.
            event.screenshotId?.let { put("screenshotId", event.screenshotId) }
            put("type", mapToSerializedEventType(event.type))
        }
    }

    /**
     * This `when` is used as an expression with no else branch, so adding an EventType constant
     * stops compilation until it gets a name here. Several names differ from their constant:
     * INPUT_KEYSTROKE becomes inputChange, TABLE_RELOAD becomes loadTable and COMPOUND_BUTTON
     * becomes switchView.
     */
    private fun mapToSerializedEventType(type: EventType) = when (type) {
        EventType.CUSTOM -> "custom"
        EventType.GESTURE -> "gesture"
        EventType.INPUT_START -> "inputStart"
        EventType.INPUT_END -> "inputEnd"
        EventType.INPUT_KEYSTROKE -> "inputChange"
        EventType.LIFECYCLE -> "lifecycle"
        EventType.DISPLAY_VIEW -> "displayView"
        EventType.RESOLUTION -> "resolution"
        EventType.SCROLL -> "scroll"
        EventType.TABLE_RELOAD -> "loadTable"
        EventType.TOUCH -> "touch"
        EventType.WEBVIEW_LOAD -> "webLoadFinished"
        EventType.START_SESSION -> "startSession"
        EventType.GENERIC -> "generic"
        EventType.NAVIGATION -> "navigation"
        EventType.FRAGMENT -> "fragment"
        EventType.ALERTVIEW -> "alertView"
        EventType.KEYBOARD_SHOWN -> "keyboardShown"
        EventType.KEYBOARD_HIDDEN -> "keyboardHidden"
        EventType.COMPOUND_BUTTON -> "switchView"
        EventType.NAVIGATION_DRAWER -> "navigationDrawer"
    }
}
