/*
 * Flattens an Event into ContentValues for a database write. Columns that every event has are put
 * first. The view metadata columns are added only when uiMetadata is present. Last come the
 * columns chosen by the event's concrete subtype in one when block. Several subtypes reuse the
 * same column names, such as name, x, y, duration and event_subtype, so what those columns mean
 * depends on the stored type.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.content.ContentValues

import com.dynatrace.android.sessionreplay.model.AlertViewEvent
import com.dynatrace.android.sessionreplay.model.CompoundButtonEvent
import com.dynatrace.android.sessionreplay.model.CustomEvent
import com.dynatrace.android.sessionreplay.model.GenericEvent
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.FragmentEvent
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

internal class FromEventMapper : Mapper<Event, ContentValues> {
    override fun map(source: Event): ContentValues {
        val contentValues = ContentValues()
        contentValues.apply {
            put("_id", source.id)
            // The enum's name is stored, not its ordinal, so reordering the enum constants does
            // not change the stored values.
            put("type", source.type.name)
            put("start_time", source.startTime.time)
            put("screenshot_id", source.screenshotId)
            put("screenshot_size", source.screenshotSize)
        }
        // With no metadata the five view columns are left out of the ContentValues entirely, so an
        // insert leaves them to the table's defaults.
        source.uiMetadata?.let {
            contentValues.apply {
                put("view_height", it.height)
                put("view_width", it.width)
                put("view_position_x", it.positionX)
                put("view_position_y", it.positionY)
                // Booleans are stored as integers, so masked metadata stores 1 and unmasked stores
                // 0.
                put("view_is_masked", if (it.isMasked) 1 else 0)
            }
        }

        // The when has no else branch, so an event whose type matches none of the branches gets
        // only the common columns and any metadata columns.
        when (source) {
            is CustomEvent -> contentValues.put("name", source.name)
            is GenericEvent -> contentValues.put("name", source.name)
            is InputStartEvent -> contentValues.apply {
                put("input_field", source.field)
                put("name", source.name)
                put("input_value", source.value)
                put("input_modification", source.modificationId)
            }
            is InputEndEvent -> contentValues.apply {
                put("input_field", source.field)
                put("name", source.name)
                put("input_value", source.value)
                put("duration", source.duration)
                put("input_modification", source.modificationId)
            }
            is InputKeystrokeEvent -> contentValues.apply {
                put("input_value", source.keystrokeValue)
                put("input_modification", source.modificationId)
            }
            is LifecycleEvent -> contentValues.put("event_subtype", source.action.name)
            is NavigationEvent -> contentValues.put("event_subtype", source.navType.name)
            is ResolutionEvent -> contentValues.apply {
                put("orientation", source.orientation)
                put("height", source.height)
                put("width", source.width)
            }
            is ScrollEvent -> contentValues.apply {
                put("x", source.x)
                put("y", source.y)
            }
            is TouchEvent -> contentValues.apply {
                // Touch and scroll events share the x and y columns. Only touches add duration,
                // system_time and a rage_tap flag stored as 1 or 0.
                put("x", source.x)
                put("y", source.y)
                put("duration", source.duration)
                put("system_time", source.systemTime)
                put("rage_tap", if (source.isRageTap) 1 else 0)
            }
            is WebViewLoadEvent -> contentValues.apply {
                put("url", source.url)
            }
            is FragmentEvent -> contentValues.apply {
                // Fragment events store fragmentName in the shared name column.
                put("name", source.fragmentName)
            }
            is AlertViewEvent -> contentValues.apply {
                put("event_subtype", source.action.name)
            }
            is KeyboardShownEvent -> contentValues.apply {
                // The keyboard rectangle from keyboardPosition is split across four separate
                // columns.
                put("keyboard_position_x", source.keyboardPosition.x)
                put("keyboard_position_y", source.keyboardPosition.y)
                put("keyboard_width", source.keyboardPosition.width)
                put("keyboard_height", source.keyboardPosition.height)
            }
            is CompoundButtonEvent -> contentValues.apply {
                put("event_subtype", source.action.name)
            }
            is NavigationDrawerEvent -> contentValues.apply {
                put("event_subtype", source.action.name)
            }
        }

        return contentValues
    }
}
