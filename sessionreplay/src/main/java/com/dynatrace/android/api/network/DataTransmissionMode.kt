/*
 * Maps each public upload policy one-to-one onto a core TransmissionMode, which is kept in the
 * internal mode field that setConfiguration passes on.
 */
package com.dynatrace.android.api.network

import com.dynatrace.android.sessionreplay.core.configuration.TransmissionMode

public enum class DataTransmissionMode(internal val mode: TransmissionMode) {
    /**
     * Session Replay uploads recordings only over a non-metered network.
     */
    NOT_METERED_NETWORK(TransmissionMode.NOT_METERED_NETWORK),

    /**
     * Session Replay uploads recordings no matter what type of network the
     * device is connected to.
     */
    ALWAYS(TransmissionMode.ALWAYS)
}
