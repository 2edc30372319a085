package com.dynatrace.android.sessionreplay.core.usecases.beacon.model

/**
 * Outcome of sending beacons: sent, failed on the network (try later), stopped by the server, or expired.
 */
enum class BeaconResult {
    SUCCESS, NETWORK_ERROR, STOP_ERROR, EXPIRED
}
