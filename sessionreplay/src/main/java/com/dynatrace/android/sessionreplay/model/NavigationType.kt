/*
 * Three system navigation kinds with integer codes 0, 1 and 2.
 */
package com.dynatrace.android.sessionreplay.model

enum class NavigationType(val value: Int) {
    BACK(0),
    HOME(1),
    RECENTS(2);
}
