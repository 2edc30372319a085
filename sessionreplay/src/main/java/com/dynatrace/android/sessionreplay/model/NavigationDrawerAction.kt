/*
 * Drawer open and close actions with codes 0 and 1; toString returns the name.
 */
package com.dynatrace.android.sessionreplay.model

enum class NavigationDrawerAction(val value: Int) {
    OPEN(0),
    CLOSE(1);

    override fun toString(): String {
        return name
    }
}
