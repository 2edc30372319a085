/*
 * Two lifecycle transitions with integer codes 0 and 1; toString returns the name.
 */
package com.dynatrace.android.sessionreplay.model

enum class LifecycleAction(val value: Int) {
    TO_BACKGROUND(0),
    TO_FOREGROUND(1);

    override fun toString(): String {
        return name
    }
}
