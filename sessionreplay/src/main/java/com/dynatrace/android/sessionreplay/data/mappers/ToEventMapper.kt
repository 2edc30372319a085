/*
 * Turns the current row of a database Cursor into one of the concrete Event model types. map reads
 * the row's type column and dispatches to a create function for that type. It then attaches view
 * metadata read from five view columns. Each create function combines common id, start time and
 * screenshot columns with columns only its type uses, so several columns are shared between types.
 * The mapper keeps no state and never moves the cursor, so the caller must position it on a row
 * before each call; every column lookup throws if the column is absent from the cursor.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.database.Cursor
import com.dynatrace.android.sessionreplay.model.AlertViewAction
import com.dynatrace.android.sessionreplay.model.AlertViewEvent
import com.dynatrace.android.sessionreplay.model.CompoundButtonAction
import com.dynatrace.android.sessionreplay.model.CompoundButtonEvent
import com.dynatrace.android.sessionreplay.model.CustomEvent
import com.dynatrace.android.sessionreplay.model.DisplayViewEvent
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.EventType
import com.dynatrace.android.sessionreplay.model.FragmentEvent
import com.dynatrace.android.sessionreplay.model.GenericEvent
import com.dynatrace.android.sessionreplay.model.GestureEvent
import com.dynatrace.android.sessionreplay.model.InputEndEvent
import com.dynatrace.android.sessionreplay.model.InputKeystrokeEvent
import com.dynatrace.android.sessionreplay.model.InputStartEvent
import com.dynatrace.android.sessionreplay.model.KeyboardHiddenEvent
import com.dynatrace.android.sessionreplay.model.KeyboardPosition
import com.dynatrace.android.sessionreplay.model.KeyboardShownEvent
import com.dynatrace.android.sessionreplay.model.LifecycleAction
import com.dynatrace.android.sessionreplay.model.LifecycleEvent
import com.dynatrace.android.sessionreplay.model.NavigationDrawerAction
import com.dynatrace.android.sessionreplay.model.NavigationDrawerEvent
import com.dynatrace.android.sessionreplay.model.NavigationEvent
import com.dynatrace.android.sessionreplay.model.NavigationType
import com.dynatrace.android.sessionreplay.model.ResolutionEvent
import com.dynatrace.android.sessionreplay.model.ScrollEvent
import com.dynatrace.android.sessionreplay.model.TableReloadEvent
import com.dynatrace.android.sessionreplay.model.StartSessionEvent
import com.dynatrace.android.sessionreplay.model.TouchEvent
import com.dynatrace.android.sessionreplay.model.UIMetadata
import com.dynatrace.android.sessionreplay.model.WebViewLoadEvent
import java.util.Date

/**
 * Holds no fields, so each call depends only on the row under the cursor it is given.
 */
internal class ToEventMapper: Mapper<Cursor, Event> {

    /**
     * The when below has no else branch, so it compiles only while every EventType constant has a
     * branch; adding a constant to EventType means adding a create function and a branch here.
     */
    override fun map(source: Cursor): Event {

        val event = when(getEventType(source)) {
            EventType.CUSTOM -> createCustomEvent(source)
            EventType.GESTURE -> createGestureEvent(source)
            EventType.INPUT_START -> createInputStartEvent(source)
            EventType.INPUT_END -> createInputEndEvent(source)
            EventType.INPUT_KEYSTROKE -> createInputKeystrokeEvent(source)
            EventType.LIFECYCLE -> createLifecycleEvent(source)
            EventType.DISPLAY_VIEW -> {createDisplayViewEvent(source)}
            EventType.RESOLUTION -> {createResolutionEvent(source)}
            EventType.SCROLL -> {createScrollEvent(source)}
            EventType.TOUCH -> {createTouchEvent(source)}
            EventType.WEBVIEW_LOAD -> {createWebViewLoadEvent(source)}
            EventType.TABLE_RELOAD -> {createTableReloadEvent(source)}
            EventType.START_SESSION -> {createStartSessionEvent(source)}
            EventType.GENERIC -> {createGenericEvent(source)}
            EventType.NAVIGATION -> {createNavigationEvent(source)}
            EventType.FRAGMENT -> {createFragmentDisplayEvent(source)}
            EventType.ALERTVIEW -> {createDialogDisplayEvent(source)}
            EventType.KEYBOARD_SHOWN -> {createKeyboardShownEvent(source)}
            EventType.KEYBOARD_HIDDEN -> {createKeyboardHiddenEvent(source)}
            EventType.COMPOUND_BUTTON -> {createCompoundButtonEvent(source)}
            EventType.NAVIGATION_DRAWER -> {createNavigationDrawerEvent(source)}
        }

        // Set after construction for every type, including gesture, lifecycle, navigation and
        // touch events, which read no screenshot columns.
        event.uiMetadata = getViewMetadata(source)

        return event
    }

    /**
     * The id is read as text whatever its stored affinity, so callers compare ids as strings.
     */
    private fun getEventId(cursor: Cursor): String {
        return cursor.getString(cursor.getColumnIndexOrThrow("_id"))
    }

    /**
     * The stored long is taken as milliseconds since the epoch, as java.util.Date expects; a value
     * of 1500 becomes 1.5 seconds after the epoch.
     */
    private fun getStartTime(cursor: Cursor): Date {
        return Date(cursor.getLong(cursor.getColumnIndexOrThrow("start_time")))
    }

    /**
     * The only getter with a nullable result, so a NULL screenshot_id passes through as null
     * instead of failing.
     */
    private fun getScreenshotId(cursor: Cursor): String? {
        return cursor.getString(cursor.getColumnIndexOrThrow("screenshot_id"))
    }

    /**
     * Read for every type that carries a screenshot id, even when that id is null.
     */
    private fun getScreenshotSize(cursor: Cursor): Long {
        return cursor.getLong(cursor.getColumnIndexOrThrow("screenshot_size"))
    }

    /**
     * Runs before any other column is read, so a bad type stops the mapping before any event
     * object is built.
     */
    private fun getEventType(cursor: Cursor): EventType {
        val eventTypeText = cursor.getString(cursor.getColumnIndexOrThrow("type"))
        // valueOf needs an exact, case-sensitive constant name; text matching no constant throws
        // IllegalArgumentException and the whole map call fails.
        return EventType.valueOf(eventTypeText)
    }

    /**
     * Shared by the input start, end and keystroke events as their modificationId.
     */
    private fun getInputModification(cursor: Cursor): String {
        return cursor.getString(cursor.getColumnIndexOrThrow("input_modification"))
    }

    /**
     * Shared by generic, custom, input start, input end and fragment events; for fragments it
     * becomes fragmentName.
     */
    private fun getName(cursor: Cursor): String {
        return cursor.getString(cursor.getColumnIndexOrThrow("name"))
    }

    /**
     * Column indexes are resolved before any null check, so a cursor lacking one of the five
     * columns throws even when the row has no view data.
     */
    private fun getViewMetadata(cursor: Cursor): UIMetadata? {

        val viewHeightColumnIndex = cursor.getColumnIndexOrThrow("view_height")
        val viewWidthColumnIndex = cursor.getColumnIndexOrThrow("view_width")
        val positionXColumnIndex = cursor.getColumnIndexOrThrow("view_position_x")
        val positionYColumnIndex = cursor.getColumnIndexOrThrow("view_position_y")
        val isMaskedColumnIndex = cursor.getColumnIndexOrThrow("view_is_masked")

        // All or nothing: a single NULL among the five columns makes the whole metadata null
        // rather than partly filled.
        return if (
            cursor.isNull(viewHeightColumnIndex) || cursor.isNull(viewWidthColumnIndex) ||
            cursor.isNull(positionXColumnIndex) || cursor.isNull(positionYColumnIndex) ||
            cursor.isNull(isMaskedColumnIndex)
        ) null
        else {
            val viewHeight = cursor.getInt(viewHeightColumnIndex)
            val viewWidth = cursor.getInt(viewWidthColumnIndex)
            val viewPositionX = cursor.getInt(positionXColumnIndex)
            val viewPositionY = cursor.getInt(positionYColumnIndex)
            // Only exactly 1 means masked; a stored 0, 2 or -1 all give false.
            val viewIsMasked = cursor.getInt(isMaskedColumnIndex) == 1

            UIMetadata(viewHeight, viewWidth, viewPositionX, viewPositionY, viewIsMasked)
        }
    }

    /**
     * The type is read back from the row instead of being fixed, so one constructor serves
     * whatever constant is routed here. Only GENERIC is routed here.
     */
    private fun createGenericEvent(cursor: Cursor): GenericEvent {
        // Takes the same five common values as createCustomEvent but with named arguments.
        return GenericEvent(
            name = getName(cursor),
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    /**
     * Carries no name, unlike generic and custom events, so the name column is not read for this
     * type.
     */
    private fun createStartSessionEvent(cursor: Cursor): StartSessionEvent {
        return StartSessionEvent(
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createCustomEvent(cursor: Cursor): CustomEvent {
        // Arguments are positional; name and id are both String, so reordering the constructor
        // parameters would still compile yet swap the two values.
        return CustomEvent(
            getName(cursor),
            getEventId(cursor),
            getStartTime(cursor),
            getScreenshotId(cursor),
            getScreenshotSize(cursor))
    }

    /**
     * Reads only id and start time; screenshot columns and name are ignored for gestures.
     */
    private fun createGestureEvent(cursor: Cursor): GestureEvent {
        return GestureEvent(
            id = getEventId(cursor),
            startTime = getStartTime(cursor)
        )
    }

    private fun createInputStartEvent(cursor: Cursor): InputStartEvent {
        // input_field and input_value are read with getString, which keeps whatever text the row
        // stored.
        val fieldName = cursor.getString(cursor.getColumnIndexOrThrow("input_field"))
        val fieldValue = cursor.getString(cursor.getColumnIndexOrThrow("input_value"))

        return InputStartEvent(
            field = fieldName,
            value = fieldValue,
            name = getName(cursor),
            modificationId = getInputModification(cursor),
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createInputEndEvent(cursor: Cursor): InputEndEvent {
        val fieldName = cursor.getString(cursor.getColumnIndexOrThrow("input_field"))
        val fieldValue = cursor.getString(cursor.getColumnIndexOrThrow("input_value"))
        // duration is the same column the touch event reads, here taken as a long.
        val duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"))

        return InputEndEvent(
            field = fieldName,
            value = fieldValue,
            duration = duration,
            name = getName(cursor),
            modificationId = getInputModification(cursor),
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createInputKeystrokeEvent(cursor: Cursor): InputKeystrokeEvent {
        // The keystroke comes from input_value, the column start and end events use for the
        // field's value.
        val fieldValue = cursor.getString(cursor.getColumnIndexOrThrow("input_value"))

        return InputKeystrokeEvent(
            keystrokeValue = fieldValue,
            modificationId = getInputModification(cursor),
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createLifecycleEvent(cursor: Cursor): LifecycleEvent {
        // event_subtype is shared by lifecycle, alert view, navigation, compound button and
        // navigation drawer rows, each parsing it with its own enum, so the stored text must name
        // a constant of the enum that matches the row's type.
        val actionColumn = cursor.getString(cursor.getColumnIndexOrThrow("event_subtype"))
        // Text that names no LifecycleAction constant throws IllegalArgumentException, failing the
        // row as an unknown type would.
        val action = LifecycleAction.valueOf(actionColumn)

        return LifecycleEvent(
            action = action,
            id = getEventId(cursor),
            startTime = getStartTime(cursor)
        )
    }

    /**
     * Built from the common columns alone, as are the table reload and keyboard hidden events.
     */
    private fun createDisplayViewEvent(cursor: Cursor): DisplayViewEvent {
        return DisplayViewEvent(
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createResolutionEvent(cursor: Cursor): ResolutionEvent {
        // Orientation is kept as the raw stored integer; no mapping to named values happens here.
        val orientation = cursor.getInt(cursor.getColumnIndexOrThrow("orientation"))
        val height = cursor.getInt(cursor.getColumnIndexOrThrow("height"))
        val width = cursor.getInt(cursor.getColumnIndexOrThrow("width"))

        return ResolutionEvent(
            orientation = orientation,
            height = height,
            width = width,
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    /**
     * Reads the same x and y columns as createTouchEvent, so the column meaning depends on the
     * row's type.
     */
    private fun createScrollEvent(cursor: Cursor): ScrollEvent {
        val x = cursor.getInt(cursor.getColumnIndexOrThrow("x"))
        val y = cursor.getInt(cursor.getColumnIndexOrThrow("y"))

        return ScrollEvent(
            x = x,
            y = y,
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createTouchEvent(cursor: Cursor): TouchEvent {
        val x = cursor.getInt(cursor.getColumnIndexOrThrow("x"))
        val y = cursor.getInt(cursor.getColumnIndexOrThrow("y"))
        // Touch also reads duration and system_time as longs, separate from the start time that
        // feeds the Date.
        val duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"))
        val systemTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("system_time"))
        // Kept as a raw int until after construction because the flag is not a constructor
        // parameter.
        val isRageTap = cursor.getInt(cursor.getColumnIndexOrThrow("rage_tap"))

        // Touch events take no screenshot id or size, so those columns are skipped for this type.
        return TouchEvent(
            duration = duration,
            x = x,
            y = y,
            systemTime = systemTimestamp,
            id = getEventId(cursor),
            startTime = getStartTime(cursor)
        ).also {
            // Only 1 marks a rage tap; any other stored value leaves it false.
            it.isRageTap = isRageTap == 1
        }
    }

    private fun createWebViewLoadEvent(cursor: Cursor): WebViewLoadEvent {
        // The url text is passed through as stored, with no parsing or checks.
        val url = cursor.getString(cursor.getColumnIndexOrThrow("url"))

        return WebViewLoadEvent(
            url = url,
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createTableReloadEvent(cursor: Cursor): TableReloadEvent {
        return TableReloadEvent(
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    /**
     * The fragment's name comes from the shared name column rather than a column of its own.
     */
    private fun createFragmentDisplayEvent(cursor: Cursor): FragmentEvent {
        return FragmentEvent(
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor),
            fragmentName = getName(cursor)
        )
    }

    private fun createDialogDisplayEvent(cursor: Cursor): AlertViewEvent {
        val actionColumn = cursor.getString(cursor.getColumnIndexOrThrow("event_subtype"))
        // Parsed with AlertViewAction, so the subtype text must name one of its constants or the
        // call throws.
        val action = AlertViewAction.valueOf(actionColumn)
        return AlertViewEvent(
            action = action,
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createKeyboardShownEvent(cursor: Cursor): KeyboardShownEvent {
        // The four keyboard columns are read only for this type; the keyboard hidden event reads
        // none of them.
        val keyboardPosition = KeyboardPosition(
            x = cursor.getInt(cursor.getColumnIndexOrThrow("keyboard_position_x")),
            y = cursor.getInt(cursor.getColumnIndexOrThrow("keyboard_position_y")),
            width = cursor.getInt(cursor.getColumnIndexOrThrow("keyboard_width")),
            height = cursor.getInt(cursor.getColumnIndexOrThrow("keyboard_height"))
        )

        return KeyboardShownEvent(
            keyboardPosition = keyboardPosition,
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createKeyboardHiddenEvent(cursor: Cursor): KeyboardHiddenEvent {
        return KeyboardHiddenEvent(
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor)
        )
    }

    private fun createNavigationEvent(cursor: Cursor): NavigationEvent {
        val navigationTypeColumn = cursor.getString(cursor.getColumnIndexOrThrow("event_subtype"))
        // Parsed with NavigationType; navigation events, like gestures, take only id and start
        // time besides it.
        val type = NavigationType.valueOf(navigationTypeColumn)

        return NavigationEvent(
            navType = type,
            id = getEventId(cursor),
            startTime = getStartTime(cursor)
        )
    }

    /**
     * Declared to return Event, not CompoundButtonEvent, which is enough for map since its when
     * only needs an Event.
     */
    private fun createCompoundButtonEvent(cursor: Cursor): Event {
        val eventSubtype = cursor.getString(cursor.getColumnIndexOrThrow("event_subtype"))
        // Parsed with CompoundButtonAction; unknown subtype text throws IllegalArgumentException.
        val subtype = CompoundButtonAction.valueOf(eventSubtype)
        return CompoundButtonEvent(
            action = subtype,
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor))

    }

    private fun createNavigationDrawerEvent(cursor: Cursor): NavigationDrawerEvent {
        val eventSubtype = cursor.getString(cursor.getColumnIndexOrThrow("event_subtype"))
        // Parsed with NavigationDrawerAction, with the same throwing rule as the other subtype
        // enums.
        val subtype = NavigationDrawerAction.valueOf(eventSubtype)
        return NavigationDrawerEvent(
            action = subtype,
            id = getEventId(cursor),
            startTime = getStartTime(cursor),
            screenshotId = getScreenshotId(cursor),
            screenshotSize = getScreenshotSize(cursor))
    }
}
