package com.dynatrace.android.api.network

import com.dynatrace.android.sessionreplay.core.configuration.TransmissionMode

/**
 * Public mirror of the core TransmissionMode; each constant carries its core value, so the choice
 * passes through unchanged.
 */
enum class DataTransmissionMode(internal val mode: TransmissionMode) {
    /**
     *  Data transmission is only going to be performed on a network that is not metered.
     *  In Android, a typical “unmetered” network is a Wi-Fi networks where the user is not asked to pay for internet traffic.
     */
    NOT_METERED_NETWORK(TransmissionMode.NOT_METERED_NETWORK),
    /**
     *  Data transmission is performed disregarding the network type
     */
    ALWAYS(TransmissionMode.ALWAYS)
}
