package com.dynatrace.android.internal.api.compose15.model

/**
 * Basic properties of an internal feature modifier.
 */
internal sealed interface DTCompoundBaseModifier {
    /**
     * Implementations return -1 here until a node has been created.
     */
    val id: Long

    val value: Boolean

    val animationDuration: Int

    val role: Int
}
