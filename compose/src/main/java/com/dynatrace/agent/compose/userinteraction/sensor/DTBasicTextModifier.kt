package com.dynatrace.agent.compose.userinteraction.sensor

import androidx.compose.ui.Modifier

/**
 * Carries the text of a BasicText; the rewritten code adds it to the Modifier of each BasicText,
 * so that a touched node can be named after the text inside it.
 */
data class DTBasicTextModifier(val text: CharSequence) : Modifier.Element {
    companion object {
        @JvmStatic
        fun wrap(modifier: Modifier, text: CharSequence): Modifier = modifier.then(DTBasicTextModifier(text))
    }
}
