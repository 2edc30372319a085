package com.dynatrace.android.compose

import androidx.compose.ui.state.ToggleableState

/**
 * The tri-state toggleable callback under the name the rewritten code of this Compose version uses.
 */
class TriToggleableComposeCallback_1_7(onClick: () -> Unit, state: ToggleableState) : TriToggleableComposeCallback(onClick, state)
