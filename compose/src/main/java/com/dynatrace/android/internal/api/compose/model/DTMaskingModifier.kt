package com.dynatrace.android.internal.api.compose.model

import androidx.compose.ui.Modifier

/**
 * Marks that a composable should have all elements underneath masked
 */
internal class DTMaskingModifier : Modifier.Element
