package com.dynatrace.android.compose

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * Holds the semantics of the node whose pointer input is being dispatched (set by the rewritten
 * pointer-input code on a release, reset after the final pass), so that the click and toggle
 * callbacks that run meanwhile can name their user action.
 */
object SemanticsManager {

    private var configuration: SemanticsConfiguration? = null

    fun setConfiguration(configuration: SemanticsConfiguration?) {
        this.configuration = configuration
    }

    fun isReleaseActionState(pointerEvent: PointerEvent): Boolean =
        pointerEvent.type == PointerEventType.Release

    fun isFinalReleaseActionState(pointerEvent: PointerEvent, pointerEventPass: PointerEventPass): Boolean =
        isReleaseActionState(pointerEvent) && pointerEventPass == PointerEventPass.Final

    /**
     * The content description or else the text of the current node, null when it has neither.
     */
    internal fun getActionName(): String? {
        val config = configuration ?: return null
        val name = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            ?: config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        return name?.takeIf { it.isNotEmpty() }
    }
}
