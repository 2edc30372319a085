/*
 * Lists the native events that may trigger a session replay screenshot, each with the string key
 * the gate hands to the forwarding callback.
 */
package com.dynatrace.android.sessionreplay.tracking.gate

/**
 * Represents an event that can trigger a screenshot.
 *
 * The [key] is the string passed to the forwarding callback when the event is forwarded.
 */
internal enum class ReplayEventTrigger(val key: String) {
    APP_FOREGROUND("appForeground"),
    APP_BACKGROUND("appBackground"),
    VIEW_DISPLAY("viewDisplay"),
    INPUT_FIELD_EDITING("inputFieldEditing"),
    KEYBOARD_SHOW("keyboardShow"),
    KEYBOARD_HIDE("keyboardHide"),
    DEVICE_ROTATION("deviceRotation"),
    TABLE_RELOAD("tableReload"),
    /**
     * The key differs from the constant name, so callbacks see "alertOrDialog" for this trigger.
     */
    DISPLAY_DIALOG("alertOrDialog"),
    SCROLL("scroll"),
    DISPLAY_FRAGMENT("displayFragment"),
    COMPOUND_BUTTON_CHANGE("compoundButtonChange"),
    WEB_VIEW_LOAD("webViewLoad"),
    NAVIGATION("navigation"),
    NAVIGATION_DRAWER("navigationDrawer"),
}
