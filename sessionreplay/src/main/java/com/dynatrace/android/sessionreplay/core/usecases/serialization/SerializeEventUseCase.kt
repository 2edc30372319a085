/*
 * Turns one recorded Event into the JSON fragment that session replay sends. start() first rejects
 * the keyboard shown and hidden types. It then dispatches on the event's runtime class to a
 * serializer that adds type-specific fields, and wraps the result in a view object. Every
 * serializer builds on serializeBaseEvent, so each event JSON carries the start time, the wire
 * type name from mapToSerializedEventType, and a screenshot id when one exists. The class holds no
 * state, so one instance can serialize any number of events in any order.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.AlertViewEvent
import com.dynatrace.android.sessionreplay.model.CompoundButtonEvent
import com.dynatrace.android.sessionreplay.model.CustomEvent
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.EventType
import com.dynatrace.android.sessionreplay.model.FragmentEvent
import com.dynatrace.android.sessionreplay.model.GestureEvent
import com.dynatrace.android.sessionreplay.model.InputEndEvent
import com.dynatrace.android.sessionreplay.model.InputKeystrokeEvent
import com.dynatrace.android.sessionreplay.model.InputStartEvent
import com.dynatrace.android.sessionreplay.model.KeyboardShownEvent
import com.dynatrace.android.sessionreplay.model.LifecycleEvent
import com.dynatrace.android.sessionreplay.model.NavigationDrawerEvent
import com.dynatrace.android.sessionreplay.model.NavigationEvent
import com.dynatrace.android.sessionreplay.model.ResolutionEvent
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScrollEvent
import com.dynatrace.android.sessionreplay.model.SerializationError
import com.dynatrace.android.sessionreplay.model.TouchEvent
import com.dynatrace.android.sessionreplay.model.WebViewLoadEvent

import org.json.JSONArray
import org.json.JSONObject

internal class SerializeEventUseCase : UseCase<SerializeEventUseCase.SerializeEventParams, Result<JSONObject, SerializationError>> {

    data class SerializeEventParams(
        val event: Event,
    ) : UseCase.Params()

    override fun start(params: SerializeEventParams): Result<JSONObject, SerializationError> {
        /**
         * The check reads only event.type and runs before any JSON is built, so disabled events
         * never reach the dispatch below and callers get DisabledEvent instead of an empty object.
         */
        if (isDisabledEvent(params.event))
            return Result.Error(SerializationError.DisabledEvent)

        /**
         * Kotlin takes the first matching is branch, so if a class satisfies several checks the
         * earlier serializer wins; any Event class not listed falls to else and gets only the base
         * fields.
         */
        val eventJson: JSONObject = when (params.event) {
            is TouchEvent -> serializeTouchEvent(params.event)
            is GestureEvent -> serializeGestureEvent(params.event)
            is ResolutionEvent -> serializeResolutionEvent(params.event)
            is CustomEvent -> serializeCustomEvent(params.event)
            is WebViewLoadEvent -> serializeWebViewLoadEvent(params.event)
            is ScrollEvent -> serializeScrollEvent(params.event)
            is LifecycleEvent -> serializeLifecycleEvent(params.event)
            is InputStartEvent -> serializeInputStartEvent(params.event)
            is InputEndEvent -> serializeInputEndEvent(params.event)
            is InputKeystrokeEvent -> serializeInputKeystrokeEvent(params.event)
            is NavigationEvent -> serializeNavigationEvent(params.event)
            is FragmentEvent -> serializeFragmentEvent(params.event)
            is AlertViewEvent -> serializeDialogEvent(params.event)
            is KeyboardShownEvent -> serializeKeyboardShownEvent(params.event)
            is CompoundButtonEvent -> serializeCompoundButtonEvent(params.event)
            is NavigationDrawerEvent -> serializeNavigationDrawerEvent(params.event)
            else -> serializeBaseEvent(params.event)
        }

        /**
         * The event becomes the only entry of an events array beside its view geometry, in x, y,
         * width, height order. With uiMetadata null the result is
         * {"coord":[0,0,0,0],"masked":false,"events":[...]}, so a missing view reads as a
         * zero-sized, unmasked region at the origin.
         */
        val viewJson = JSONObject()
            .put(KEY_COORDINATES, JSONArray().apply {
                put(params.event.uiMetadata?.positionX ?: 0)
                put(params.event.uiMetadata?.positionY ?: 0)
                put(params.event.uiMetadata?.width ?: 0)
                put(params.event.uiMetadata?.height ?: 0)
            })
            .put(KEY_MASKED, params.event.uiMetadata?.isMasked ?: false)
            .put(KEY_EVENTS, JSONArray().apply { put(eventJson) })

        return Result.Success(viewJson)
    }

    /**
     * Only these two types are rejected; every other EventType value goes on to serialization.
     */
    private fun isDisabledEvent(event: Event): Boolean = event.type == EventType.KEYBOARD_HIDDEN || event.type == EventType.KEYBOARD_SHOWN

    private fun serializeCompoundButtonEvent(event: CompoundButtonEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("action", event.action.value)
    }

    private fun serializeKeyboardShownEvent(event: KeyboardShownEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("keyboardFrame", JSONArray().apply {
                put(event.keyboardPosition.x)
                put(event.keyboardPosition.y)
                put(event.keyboardPosition.width)
                put(event.keyboardPosition.height)
            })
    }

    private fun serializeWebViewLoadEvent(event: WebViewLoadEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("loadedUrl", event.url)
    }

    private fun serializeScrollEvent(event: ScrollEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("x", event.x)
            .put("y", event.y)
    }

    private fun serializeLifecycleEvent(event: LifecycleEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("action", event.action.value)
    }

    private fun serializeNavigationEvent(event: NavigationEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("navType", event.navType.value)
    }

    private fun serializeInputStartEvent(event: InputStartEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("value", event.value)
    }

    private fun serializeInputEndEvent(event: InputEndEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("value", event.value)
    }

    /**
     * The key is "value" here as for input start and end, so a reader tells the three apart only
     * by the type field, where INPUT_KEYSTROKE becomes "inputChange".
     */
    private fun serializeInputKeystrokeEvent(event: InputKeystrokeEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("value", event.keystrokeValue)
    }

    /**
     * KEY_NAME is shared with serializeFragmentEvent, so custom event names and fragment names
     * land under the same key and are told apart by type.
     */
    private fun serializeCustomEvent(event: CustomEvent): JSONObject {
        return serializeBaseEvent(event)
            .put(KEY_NAME, event.name)
    }

    private fun serializeTouchEvent(event: TouchEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("duration", event.duration)
            .put("x", event.x)
            .put("y", event.y)
            .also {
                // The flag is written only when true, so its absence means no rage tap and a
                // present value is always true.
                if (event.isRageTap)
                    it.put("belongsToRageTap", event.isRageTap)
            }
    }

    private fun serializeGestureEvent(event: GestureEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("checkpoints", JSONArray(event.checkpoints.map {
                JSONArray(listOf(it.x, it.y, it.elapsedTime))
            }))
    }

    private fun serializeResolutionEvent(event: ResolutionEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("orientation", event.orientation)
            .put("height", event.height)
            .put("width", event.width)
    }

    private fun serializeFragmentEvent(event: FragmentEvent): JSONObject {
        return serializeBaseEvent(event)
            .put(KEY_NAME, event.fragmentName)
    }

    private fun serializeDialogEvent(event: AlertViewEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("action", event.action.value)
    }

    private fun serializeNavigationDrawerEvent(event: NavigationDrawerEvent): JSONObject {
        return serializeBaseEvent(event)
            .put("action", event.action.value)
    }

    /**
     * Each type-specific serializer chains its own puts onto this object, and none of their keys
     * collide with startTime, screenshotId or type, so the base fields are never overwritten.
     */
    private fun serializeBaseEvent(event: Event): JSONObject {
        return JSONObject()
            .put(KEY_START_TIME, event.startTime.time) // serialize as millis since epoch
            .also {
                // A null screenshotId leaves the key out entirely rather than writing a JSON null.
                if (event.screenshotId != null)
                    it.put(KEY_SCREENSHOT_ID, event.screenshotId)
            }
            .put(KEY_TYPE, mapToSerializedEventType(event.type))
    }

    /**
     * The when is returned as an expression with no else branch, so it must cover every EventType
     * value; adding a constant fails compilation until it gets a wire name here.
     */
    private fun mapToSerializedEventType(type: EventType): String {
        return when (type) {
            EventType.CUSTOM -> "custom"
            EventType.GESTURE -> "gesture"
            EventType.INPUT_START -> "inputStart"
            EventType.INPUT_END -> "inputEnd"
            // Some wire names differ from the constant names: INPUT_KEYSTROKE is sent as
            // inputChange, TABLE_RELOAD as loadTable, WEBVIEW_LOAD as webLoadFinished and
            // COMPOUND_BUTTON as switchView.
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
}

/**
 * KEY_START_TIME, KEY_SCREENSHOT_ID and KEY_TYPE are the base event fields, KEY_NAME serves custom
 * and fragment events, and KEY_COORDINATES, KEY_MASKED and KEY_EVENTS belong to the wrapping view
 * object.
 */
private const val KEY_SCREENSHOT_ID = "screenshotId"
private const val KEY_START_TIME = "startTime"
private const val KEY_TYPE = "type"
private const val KEY_COORDINATES = "coord"
private const val KEY_NAME = "name"
private const val KEY_MASKED = "masked"
private const val KEY_EVENTS = "events"
