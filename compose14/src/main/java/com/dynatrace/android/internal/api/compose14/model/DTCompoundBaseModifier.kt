/*
 * Read-only view of a compound control's id, value, role and animation duration.
 */
package com.dynatrace.android.internal.api.compose14.model

interface DTCompoundBaseModifier {
    val id: Long
    val value: Boolean
    val role: Int
    val animationDuration: Int
}
