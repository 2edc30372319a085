/*
 * Collects the trigger key strings as compile-time constants. Because they are const, they are
 * inlined wherever they are used and appear to Java as static fields. The values are plain
 * camelCase identifiers that must stay stable, since any code matching a triggerKey compares these
 * exact strings.
 */
package com.dynatrace.android.internal.api

/**
 * Helper object to store static Strings for internal usage.
 */
@SuppressWarnings("unused")
public object ReplayEventTriggerKeys {
    public const val APP_FOREGROUND: String = "appForeground"
    public const val APP_BACKGROUND: String = "appBackground"
    public const val VIEW_DISPLAY: String = "viewDisplay"
    public const val INPUT_FIELD_EDITING: String = "inputFieldEditing"
    public const val KEYBOARD_SHOW: String = "keyboardShow"
    public const val KEYBOARD_HIDE: String = "keyboardHide"
    public const val DEVICE_ROTATION: String = "deviceRotation"
    public const val TABLE_RELOAD: String = "tableReload"
    public const val ALERT_OR_DIALOG: String = "alertOrDialog"
    public const val SCROLL: String = "scroll"
    public const val DISPLAY_FRAGMENT: String = "displayFragment"
    public const val COMPOUND_BUTTON_CHANGE: String = "compoundButtonChange"
    public const val WEB_VIEW_LOAD: String = "webViewLoad"
    public const val NAVIGATION: String = "navigation"
    public const val NAVIGATION_DRAWER: String = "navigationDrawer"
}
