/*
 * SDK flavor that the policy uses to pick its per-trigger defaults.
 */
package com.dynatrace.android.sessionreplay.tracking.gate

/**
 * The SDK flavor.
 */
enum class ReplayEventTriggerFlavor {
    PLAIN,
    FLUTTER,
    REACT_NATIVE;

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other name, including a lowercase one,
         * yields PLAIN.
         */
        fun fromName(name: String): ReplayEventTriggerFlavor =
            when (name) {
                "FLUTTER" -> FLUTTER
                "REACT_NATIVE" -> REACT_NATIVE
                else -> PLAIN
            }

        /**
         * Maps the short protocol codes, and unknown codes also fall back to PLAIN.
         */
        fun from(protocolValue: String): ReplayEventTriggerFlavor =
            when (protocolValue) {
                "fl" -> FLUTTER
                "rn" -> REACT_NATIVE
                else -> PLAIN
            }
    }
}
