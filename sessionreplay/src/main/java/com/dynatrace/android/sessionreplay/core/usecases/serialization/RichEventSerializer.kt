/*
 * Adds the fields that belong to an event's subtype to a JSON object that already holds the shared
 * event fields, then returns that same object. The invoke operator picks a helper from the event's
 * runtime class. Each helper writes into its receiver through apply, so the caller's baseJson is
 * changed in place and is not copied. Several subtypes share one helper: lifecycle, alert view,
 * compound button and navigation drawer events write only an integer action, and the three input
 * events write only a value string.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization

import com.dynatrace.android.sessionreplay.model.AlertViewEvent
import com.dynatrace.android.sessionreplay.model.CompoundButtonEvent
import com.dynatrace.android.sessionreplay.model.CustomEvent
import com.dynatrace.android.sessionreplay.model.Event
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
import com.dynatrace.android.sessionreplay.model.ScrollEvent
import com.dynatrace.android.sessionreplay.model.TouchEvent
import com.dynatrace.android.sessionreplay.model.WebViewLoadEvent
import org.json.JSONArray
import org.json.JSONObject

internal class RichEventSerializer {
    /**
     * The first matching is-check wins. Any Event whose class is not listed falls through to else
     * and returns baseJson unchanged, so it carries only the shared fields.
     */
    operator fun invoke(event: Event, baseJson: JSONObject): JSONObject {
        return when (event) {
            is TouchEvent -> baseJson.plusTouchEvent(event)
            is GestureEvent -> baseJson.plusGestureEvent(event)
            is ResolutionEvent -> baseJson.plusResolutionEvent(event)
            is CustomEvent -> baseJson.plusCustomEvent(event)
            is WebViewLoadEvent -> baseJson.plusWebViewLoadEvent(event)
            is ScrollEvent -> baseJson.plusScrollEvent(event)
            is LifecycleEvent -> baseJson.plusActionEvent(event.action.value)
            is InputStartEvent -> baseJson.plusInputEvent(event.value)
            is InputEndEvent -> baseJson.plusInputEvent(event.value)
            is InputKeystrokeEvent -> baseJson.plusInputEvent(event.keystrokeValue)
            is NavigationEvent -> baseJson.plusNavigationEvent(event)
            is FragmentEvent -> baseJson.plusFragmentEvent(event)
            is AlertViewEvent -> baseJson.plusActionEvent(event.action.value)
            is KeyboardShownEvent -> baseJson.plusKeyboardShownEvent(event)
            is CompoundButtonEvent -> baseJson.plusActionEvent(event.action.value)
            is NavigationDrawerEvent -> baseJson.plusActionEvent(event.action.value)
            else -> baseJson
        }
    }

    private fun JSONObject.plusTouchEvent(event: TouchEvent) = apply {
        put("duration", event.duration)
        put("x", event.x)
        put("y", event.y)
        // The belongsToRageTap key is written only for rage taps. A plain tap has no such key,
        // rather than a false value.
        if (event.isRageTap) put("belongsToRageTap", event.isRageTap)
    }

    private fun JSONObject.plusGestureEvent(event: GestureEvent) = apply {
        // Each checkpoint becomes a three-element array [x, y, elapsedTime]; for example, a point
        // at 10, 20 after 150 gives [10,20,150]. The outer array follows the iteration order of
        // checkpoints.
        val checkpointsArray =
            event.checkpoints.map { JSONArray(listOf(it.x, it.y, it.elapsedTime)) }
        put("checkpoints", JSONArray(checkpointsArray))
    }

    private fun JSONObject.plusResolutionEvent(event: ResolutionEvent) = apply {
        put("orientation", event.orientation)
        put("height", event.height)
        put("width", event.width)
    }

    private fun JSONObject.plusCustomEvent(event: CustomEvent) = apply {
        put("name", event.name)
    }

    private fun JSONObject.plusWebViewLoadEvent(event: WebViewLoadEvent) = apply {
        put("loadedUrl", event.url)
    }

    private fun JSONObject.plusScrollEvent(event: ScrollEvent) = apply {
        put("x", event.x)
        put("y", event.y)
    }

    private fun JSONObject.plusInputEvent(value: String) = apply {
        put("value", value)
    }

    private fun JSONObject.plusNavigationEvent(event: NavigationEvent) =
        apply {
            put("navType", event.navType.value)
        }

    private fun JSONObject.plusFragmentEvent(event: FragmentEvent) =
        apply {
            // Fragment events use the same name key that custom events use for their name.
            put("name", event.fragmentName)
        }

    private fun JSONObject.plusKeyboardShownEvent(event: KeyboardShownEvent) =
        apply {
            // The keyboard frame is sent as an unkeyed four-element array in the order x, y,
            // width, height, so readers must rely on this position order.
            val jsonArray = JSONArray()
            jsonArray.put(event.keyboardPosition.x)
            jsonArray.put(event.keyboardPosition.y)
            jsonArray.put(event.keyboardPosition.width)
            jsonArray.put(event.keyboardPosition.height)
            put("keyboardFrame", jsonArray)
        }

    /**
     * Only the integer value of the action is written, under the key action, not its name.
     */
    private fun JSONObject.plusActionEvent(actionValue: Int) =
        apply {
            put("action", actionValue)
        }
}
