/*
 * Declares a Modifier.Node subclass with no members or overrides of its own.
 */
package com.dynatrace.android.internal.api.compose.model

import androidx.compose.ui.Modifier

@Suppress("EmptyClassBlock")
public class DynatraceMaskingNode : Modifier.Node()
