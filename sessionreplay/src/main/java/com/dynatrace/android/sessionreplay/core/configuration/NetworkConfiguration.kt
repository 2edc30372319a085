/*
 * Declares the transmission mode that a network configuration exposes.
 */
package com.dynatrace.android.sessionreplay.core.configuration

interface NetworkConfiguration {
    val transmissionMode: TransmissionMode
}
