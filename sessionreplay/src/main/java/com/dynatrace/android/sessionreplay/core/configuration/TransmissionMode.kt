/*
 * Stored by constant name, so renaming a constant breaks reading saved modes.
 */
package com.dynatrace.android.sessionreplay.core.configuration

enum class TransmissionMode {
    NOT_METERED_NETWORK,
    ALWAYS
}
