package com.dynatrace.agent.compose.userinteraction.sensor

import androidx.compose.ui.Modifier

/**
 * Names the composable function a layout comes from; the rewritten code adds it to the
 * Modifier of each composable function.
 */
data class DTFunctionNameModifier(val functionName: String) : Modifier.Element {
    companion object {
        @JvmStatic
        fun wrap(modifier: Modifier, functionName: String): Modifier = modifier.then(DTFunctionNameModifier(functionName))
    }
}
