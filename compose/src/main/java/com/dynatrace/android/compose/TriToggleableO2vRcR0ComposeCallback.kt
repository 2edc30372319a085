package com.dynatrace.android.compose

import androidx.compose.ui.state.ToggleableState

/**
 * The tri-state toggleable callback under the name the rewritten code of this Compose version uses.
 */
class TriToggleableO2vRcR0ComposeCallback(onClick: () -> Unit, state: ToggleableState) : TriToggleableComposeCallback(onClick, state)
