/*
 * Lists the kinds of event a replay can hold; each Event subclass fixes one as its type, which
 * equals compares.
 */
package com.dynatrace.android.sessionreplay.model

enum class EventType {
    CUSTOM,
    GESTURE,
    INPUT_START,
    INPUT_END,
    INPUT_KEYSTROKE,
    LIFECYCLE,
    NAVIGATION,
    DISPLAY_VIEW,
    RESOLUTION,
    FRAGMENT,
    ALERTVIEW,
    SCROLL,
    TABLE_RELOAD,
    TOUCH,
    WEBVIEW_LOAD,
    START_SESSION,
    KEYBOARD_SHOWN,
    KEYBOARD_HIDDEN,
    COMPOUND_BUTTON,
    NAVIGATION_DRAWER,
    GENERIC;

    /**
     * Returns the declared constant name, such as DISPLAY_VIEW.
     */
    override fun toString(): String {
        return name
    }
}
