/*
 * Classifies connectivity into three states from two flags.
 */
package com.dynatrace.android.sessionreplay.core.connection

internal enum class NetworkStatus {
    NO_CONNECTION,
    METERED_CONNECTION,
    UNMETERED_CONNECTION;

    companion object {
        /**
         * Checks run in order, so being disconnected wins: (false, true) gives NO_CONNECTION,
         * (true, true) gives METERED_CONNECTION and (true, false) gives UNMETERED_CONNECTION.
         */
        fun getNetworkStatus(isConnected: Boolean, isConnectionMetered: Boolean) = when {
            !isConnected -> {
                NO_CONNECTION
            }

            isConnectionMetered -> {
                METERED_CONNECTION
            }

            else -> {
                UNMETERED_CONNECTION
            }
        }
    }
}
