/*
 * Sealed with two cases, Unmasked or Masked with colorHex, so `when` covers both.
 */
package com.dynatrace.android.sessionreplay.tracking.model

sealed interface MaskedState {
    data object Unmasked : MaskedState
    data class Masked(val colorHex: String) : MaskedState
}
