/*
 * Holds a single customName string as an immutable value object.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class CustomMetadata(val customName: String)
