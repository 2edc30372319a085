/*
 * Declares a yes-or-no check on a subject of type T.
 */
package com.dynatrace.android.sessionreplay.tracking.validator

interface Validation<T> {
    fun validate(subject: T): Boolean
}
