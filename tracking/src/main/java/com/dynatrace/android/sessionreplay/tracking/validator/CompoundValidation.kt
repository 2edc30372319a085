/*
 * A subject passes when every allOf check passes and at least one anyOf check does, unless anyOf
 * is empty.
 */
package com.dynatrace.android.sessionreplay.tracking.validator

abstract class CompoundValidation<T>(
    private val allOf: List<Validation<in T>> = emptyList(),
    private val anyOf: List<Validation<in T>> = emptyList()
) : Validation<T> {
    override fun validate(subject: T): Boolean = allOf.all { it.validate(subject) } &&
        (anyOf.isEmpty() || anyOf.any { it.validate(subject) })
}
